/*
 * Shows the query history held by a HistoryPopupController as a popup list. The controller owns
 * the items and the selection, and this composable only reads them and scrolls. Each row is a
 * SelectableListRow, so hovering selects an entry and clicking chooses it through the same
 * controller.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.android.studio.ml.bot.ui.compose.timeline.querybox.HistoryPopupController
import org.jetbrains.jewel.ui.component.PopupContainer
import org.jetbrains.jewel.ui.component.Text

/** The earlier queries, newest at the bottom, over the query box; the selected one is kept in view. */
@Composable
internal fun HistoryPopup(controller: HistoryPopupController, modifier: Modifier = Modifier) {
  val entries = controller.selectableItems
  val listState = rememberLazyListState()
  val selectedIndex = controller.selectedIndex
  // The effect restarts whenever the selected index changes, so moving the selection scrolls the
  // list to it. An index of -1 means nothing is selected and leaves the scroll as it was.
  LaunchedEffect(selectedIndex) { if (selectedIndex >= 0) listState.animateScrollToItem(selectedIndex) }
  // focusable = false leaves keyboard focus where it was, so typing continues outside the popup
  // while it is open.
  PopupContainer(
    onDismissRequest = { controller.onDismiss() },
    horizontalAlignment = Alignment.Start,
    modifier = modifier.testTag("chat.timeline.content.historyPopup.root"),
    popupProperties = PopupProperties(focusable = false),
  ) {
    LazyColumn(Modifier.padding(4.dp), state = listState) {
      itemsIndexed(entries) { index, entry ->
        SelectableListRow(entry, controller, Modifier.testTag("chat.timeline.content.historyPopup.item.$index")) {
          Text(entry.query, Modifier.padding(horizontal = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
      }
    }
  }
}
