/*
 * Called with an Offset it ignores. For a focused card, it marks that card as dragged and saves
 * the list's first visible index and scroll offset at that moment.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class LazyScrollHandler(
  private val itemIndex: Int,
  private val state: LazyListState,
  private val hasFocus: MutableState<Boolean>,
  private val indexDragged: MutableIntState,
  private val firstVisibleIndex: MutableIntState,
  private val firstVisibleItemOffset: MutableIntState,
) : (Offset) -> Unit {
  override fun invoke(it: Offset) {
    // With no focus nothing is recorded, and indexDragged keeps its previous value.
    if (hasFocus.value) {
      indexDragged.intValue = itemIndex
      firstVisibleIndex.intValue = state.firstVisibleItemIndex
      firstVisibleItemOffset.intValue = state.firstVisibleItemScrollOffset
    }
  }
}
