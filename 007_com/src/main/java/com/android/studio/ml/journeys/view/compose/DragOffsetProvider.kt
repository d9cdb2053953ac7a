/*
 * Gives the vertical offset for one card: the dragged card moves by the shared drag offset, and
 * every other card stays at zero.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

internal class DragOffsetProvider(
  private val itemIndex: Int,
  private val indexDragged: MutableIntState,
  private val offsetState: MutableFloatState,
) : (Density) -> IntOffset {
  override fun invoke(density: Density): IntOffset {
    return if (itemIndex == indexDragged.intValue) {
      // The float is truncated toward zero, so 12.7f becomes 12 pixels.
      IntOffset(0, offsetState.floatValue.toInt())
    } else {
      IntOffset(0, 0)
    }
  }
}
