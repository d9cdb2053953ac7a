/*
 * Works like the end-point handler, but for the gradient's start. Each drag step scales the pixel
 * delta by the area's width and height, adds it to the clamped current start, and stores the
 * result, kept within 0..1, as start.
 */
package com.android.tools.idea.compose.meshgradient

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StartPointDragHandler(
  private val maxWidth: Int,
  private val maxHeight: Int,
  private val currentState: State<GradientEditorState>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectDragGestures(
      onDrag = { change, dragAmount ->
        change.consume()
        if (maxWidth > 0 && maxHeight > 0) {
          val currentX = currentState.readStandardState().start.safeX(0f).coerceIn(0f, 1f)
          val currentY = currentState.readStandardState().start.safeY(0f).coerceIn(0f, 1f)
          // For example, with maxWidth 400 and x at 0.25, a -100 px drag gives 0.25 - 0.25 = 0.
          val newX = (currentX + dragAmount.x / maxWidth).coerceIn(0f, 1f)
          val newY = (currentY + dragAmount.y / maxHeight).coerceIn(0f, 1f)
          currentState.readStandardState().start = Offset(newX, newY)
        }
      }
    )
  }
}
