/*
 * Drives HistoryPopupController directly over a QueryBoxState holding three history entries and a
 * draft, with no UI. Moving the selection writes the selected entry's query into the shared text
 * field, so the test reads textFieldState to see which entry is selected.
 */
package com.android.studio.ml.bot.ui

import com.android.studio.ml.bot.ui.compose.timeline.querybox.HistoryPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class QueryHistoryPopupTest {
  /**
   * Entries carry no references and are listed oldest first with rising timestamps, as
   * asHistoryEntries orders them.
   */
  private fun entry(query: String, timestamp: Long) = QueryBoxState.HistoryEntry(query, emptyList(), timestamp)

  @Test
  fun `the history popup shows earlier queries in the query box, wraps around, and gives the draft back when dismissed`() {
    val state = QueryBoxState()
    state.queryHistory = listOf(entry("first", 1), entry("second", 2), entry("third", 3))
    state.textFieldState.edit { replace(0, length, "draft") }
    val popup = HistoryPopupController(state)
    popup.historyPopupVisible = true
    // The popup is told the current text and references before any move; dismissal later returns
    // the field to "draft".
    popup.updateState("draft", emptyList())

    popup.onSelectionMovedUp() // nothing selected: up starts at the newest (last) entry
    assertEquals("third", state.textFieldState.text.toString())
    popup.onSelectionMovedDown() // past the end: back to the oldest
    assertEquals("first", state.textFieldState.text.toString())

    popup.onDismiss()
    assertEquals("draft", state.textFieldState.text.toString())
    assertEquals(false, popup.historyPopupVisible)

    popup.historyPopupVisible = true
    // Index 1 is the second entry; choosing it leaves "second" in the field and closes the popup,
    // where dismissal restored the draft.
    popup.onIndexSelected(1)
    popup.onItemChosen(popup.selectedItem!!)
    assertEquals("second", state.textFieldState.text.toString())
    assertEquals(false, popup.historyPopupVisible)
  }
}
