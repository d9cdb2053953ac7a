/*
 * Serves as a layout callback for one card. It records the card's measured height in a shared list
 * indexed by item, and stores the card's position within its parent while it is the card being
 * dragged.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import kotlin.jvm.internal.Ref

internal class CardHeightTracker(
  private val itemIndex: Int,
  private val cardHeights: Ref.ObjectRef<SnapshotStateList<Int>>,
  private val indexDragged: MutableIntState,
  private val localPosition: MutableState<Offset>,
) : (LayoutCoordinates) -> Unit {
  override fun invoke(it: LayoutCoordinates) {
    // An index past the list's end is ignored, not written.
    if (itemIndex < cardHeights.element.size) {
      val currentValue = cardHeights.element[itemIndex]
      // Writes only on change, so an unchanged height leaves the snapshot list untouched.
      if (currentValue != it.size.height) {
        cardHeights.element[itemIndex] = it.size.height
      }
    }

    if (itemIndex == indexDragged.intValue) {
      localPosition.value = it.positionInParent()
    }
  }
}
