/*
 * Turns drags on one mesh point into calls to handlePointDrag. Each call passes the point's row
 * and column, the area size, the current mesh and drag-callback states, and the raw pixel delta of
 * that drag step.
 */
package com.android.tools.idea.compose.meshgradient

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PointDragHandler(
  private val rowIdx: Int,
  private val colIdx: Int,
  private val maxWidth: Int,
  private val maxHeight: Int,
  private val currentMeshPoints: State<List<List<MeshGradientPoint>>>,
  private val currentOnPointDrag: State<(Int, Int, Offset) -> Unit>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectDragGestures(
      onDrag = { change, dragAmount ->
        change.consume()
        handlePointDrag(
          maxWidth,
          maxHeight,
          currentMeshPoints,
          currentOnPointDrag,
          rowIdx,
          colIdx,
          dragAmount.x,
          dragAmount.y,
        )
      }
    )
  }
}
