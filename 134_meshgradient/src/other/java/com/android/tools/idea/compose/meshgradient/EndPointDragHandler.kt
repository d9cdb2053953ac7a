/*
 * Moves the gradient's end point while the user drags. Each step turns the pixel delta into a
 * fraction of the area and writes the clamped result back as end.
 */
package com.android.tools.idea.compose.meshgradient

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class EndPointDragHandler(
  private val maxWidth: Int,
  private val maxHeight: Int,
  private val currentState: State<GradientEditorState>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectDragGestures(
      onDrag = { change, dragAmount ->
        change.consume()
        if (maxWidth > 0 && maxHeight > 0) {
          val currentX = currentState.readStandardState().end.safeX(1f).coerceIn(0f, 1f)
          val currentY = currentState.readStandardState().end.safeY(1f).coerceIn(0f, 1f)

          // With maxWidth 200 and x at 0.9, a 40 px drag gives 0.9 + 0.2 = 1.1, which is clamped
          // to 1.
          val newX = (currentX + dragAmount.x / maxWidth).coerceIn(0f, 1f)
          val newY = (currentY + dragAmount.y / maxHeight).coerceIn(0f, 1f)

          currentState.readStandardState().end = Offset(newX, newY)
        }
      }
    )
  }
}
