/*
 * Reorders journey action cards by vertical dragging, and acts only while hasFocusState is true.
 * Drag start is handled by journeyCardDragStart, which is built from the dragged-index and
 * scroll-snapshot states. Each drag step adds its vertical movement to offsetState. On release,
 * that offset becomes the number of cards passed, is corrected for any list scroll since the
 * start, and goes to the listener as a move. End and cancel both reset the shared states, with -1
 * meaning no card is being dragged.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.view.JourneysEditorViewListener

internal class JourneyCardDragHandler(
  private val itemIndex: Int,
  private val listState: LazyListState,
  private val hasFocusState: MutableState<Boolean>,
  private val indexDraggedState: MutableIntState,
  private val firstVisibleIndexState: MutableIntState,
  private val firstVisibleItemOffsetState: MutableIntState,
  private val cardHeights: SnapshotStateList<Int>,
  private val model: JourneysEditorViewModel,
  private val listener: JourneysEditorViewListener,
  private val textState: TextFieldState,
  private val offsetState: MutableFloatState,
  private val focusIndexState: MutableIntState,
  private val localPositionState: MutableState<Offset>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectDragGestures(
      onDragStart = journeyCardDragStart(
        itemIndex = itemIndex,
        listState = listState,
        hasFocusState = hasFocusState,
        indexDraggedState = indexDraggedState,
        firstVisibleIndexState = firstVisibleIndexState,
        firstVisibleItemOffsetState = firstVisibleItemOffsetState,
      ),
      onDragEnd = {
        if (hasFocusState.value) {
          // Screen y grows downward, so a negative accumulated offset means the card was dragged
          // up.
          val isMovingUp = offsetState.floatValue < 0f
          // Shifts the offset by half the dragged card's height against the direction of travel,
          // so the card must move past that half-height before any step counts.
          val movementOffset =
            if (isMovingUp) {
              cardHeights[indexDraggedState.intValue] * 0.5
            } else {
              (-cardHeights[indexDraggedState.intValue] * 0.5)
            }
          var currOffset = offsetState.floatValue + movementOffset
          var indexDelta = 0
          val spacing = listState.layoutInfo.mainAxisItemSpacing / 2
          // Step past every neighbouring card whose midpoint the dragged card has crossed.
          while (
            (isMovingUp && indexDraggedState.intValue - indexDelta > 0 &&
              currOffset <
                -spacing - cardHeights[indexDraggedState.intValue - indexDelta] / 2) ||
              (!isMovingUp &&
                indexDraggedState.intValue + indexDelta <
                  model.actionValueList.value.size - 1 &&
                currOffset >
                  spacing + cardHeights[indexDraggedState.intValue + indexDelta] / 2)
          ) {
            // Example moving up, with all heights 100 and item spacing 8: an offset of -150 gives
            // currOffset -100, which is below -4 - 50, so it becomes 8 and indexDelta becomes 1; 8
            // is not below -54, so the loop stops with one card passed.
            if (isMovingUp) {
              // When the step reaches index 1, the list's before-content padding is added too; the
              // loop guard keeps this lookup index at 1 or more.
              currOffset +=
                (cardHeights[indexDraggedState.intValue - indexDelta] +
                    listState.layoutInfo.mainAxisItemSpacing +
                    (if (indexDraggedState.intValue - indexDelta == 1)
                      listState.layoutInfo.beforeContentPadding
                    else 0))
            } else {
              // Mirrors the upward step, adding the after-content padding when the card stepped
              // over is at the last index.
              currOffset -=
                (cardHeights[indexDraggedState.intValue + indexDelta] +
                    listState.layoutInfo.mainAxisItemSpacing +
                    (if (
                      indexDraggedState.intValue + indexDelta ==
                        model.actionValueList.value.size - 1
                    )
                      listState.layoutInfo.afterContentPadding
                    else 0))
            }
            ++indexDelta
          }
          // Correct the target index when the list scrolled while dragging.
          val newIndex =
            if (isMovingUp) {
              // Counts one extra item when the first visible item has scrolled further than it had
              // at drag start.
              val indexExtra =
                if (
                  listState.firstVisibleItemScrollOffset >
                    firstVisibleItemOffsetState.intValue
                ) {
                  1
                } else {
                  0
                }
              // When the passed count, shifted by the change in first visible index since drag
              // start, exceeds the number of visible items, the target comes from the current
              // visible window instead of from the dragged index.
              if (
                indexDelta + firstVisibleIndexState.intValue -
                  listState.firstVisibleItemIndex +
                  indexExtra > listState.layoutInfo.visibleItemsInfo.size
              ) {
                (listState.firstVisibleItemIndex + listState.layoutInfo.visibleItemsInfo.size -
                  indexDelta)
              } else {
                indexDraggedState.intValue - indexDelta
              }
            } else {
              val indexExtra =
                if (
                  listState.firstVisibleItemScrollOffset <
                    firstVisibleItemOffsetState.intValue
                ) {
                  1
                } else {
                  0
                }
              if (
                indexDelta + listState.firstVisibleItemIndex -
                  firstVisibleIndexState.intValue -
                  indexExtra > listState.layoutInfo.visibleItemsInfo.size
              ) {
                (listState.firstVisibleItemIndex + indexDelta - 1)
              } else {
                indexDraggedState.intValue + indexDelta
              }
            }
          // -1 means no drag is in progress, and an unchanged index leaves nothing to move.
          if (
            indexDraggedState.intValue != -1 &&
              newIndex != indexDraggedState.intValue
          ) {
            // Sends the card's current text with the old and new indices, then focus follows the
            // card to its new index.
            listener.moveAction(
              textState.text.toString(),
              indexDraggedState.intValue,
              newIndex,
            )
            focusIndexState.intValue = newIndex
          }
        }
        indexDraggedState.intValue = -1
        offsetState.floatValue = 0f
        firstVisibleIndexState.intValue = 0
        firstVisibleItemOffsetState.intValue = 0
      },
      onDragCancel = {
        indexDraggedState.intValue = -1
        offsetState.floatValue = 0f
        firstVisibleIndexState.intValue = 0
        firstVisibleItemOffsetState.intValue = 0
      },
      onDrag = { _, dragAmount ->
        if (hasFocusState.value) {
          // The step is applied only if the stored local y plus the prospective offset plus half
          // the card height lies in the list view according to isPositionInView; otherwise the
          // movement is dropped.
          if (
            ComposeJourneysUtil.isPositionInView(
              listState,
              localPositionState.value.y + offsetState.floatValue +
                dragAmount.y +
                cardHeights[indexDraggedState.intValue] * 0.5f,
            )
          ) {
            offsetState.floatValue = offsetState.floatValue + dragAmount.y
          }
        }
      },
    )
  }
}
