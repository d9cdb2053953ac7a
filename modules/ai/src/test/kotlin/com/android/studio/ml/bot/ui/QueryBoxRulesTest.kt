/*
 * Checks the query box's rules and its controller without drawing any UI: the reference filter for
 * completions, how stored history entries are cleaned and ordered, and how QueryBoxController
 * edits the text field, inline references, history and completion popup. The controller tests
 * build it with QueryBoxController.create on the default project, call it directly and read back
 * its QueryBoxState. Positions in the assertions are character offsets into the text field.
 */
package com.android.studio.ml.bot.ui

import com.android.studio.ml.PromptLibraryReference
import com.android.studio.ml.RemoteContextReference
import com.android.studio.ml.bot.configuration.QueryHistoryEntry
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.asHistoryEntries
import com.android.studio.ml.bot.ui.compose.timeline.querybox.noDuplicateReferencesFilter
import com.intellij.openapi.project.ProjectManager
import androidx.compose.ui.text.TextRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class QueryBoxRulesTest {
  /**
   * All three string fields carry the id and the last is null; the popup assertions rely on
   * shortName coming out as that id.
   */
  private fun remote(id: String) = RemoteContextReference(id, id, id, null)

  @Test
  fun `completions that repeat a reference already in the query are left out, and a prompt library reference leaves out all`() {
    val inline = mutableListOf(QueryBoxState.InlineReference(TextRange(0, 4), remote("docs")))
    // The filter reads the inline references through a lambda, so adding to the list later changes
    // what it lets through.
    val filter = noDuplicateReferencesFilter { inline }
    // A reference already in the query is rejected; a different one passes.
    assertEquals(false, filter(remote("docs")))
    assertEquals(true, filter(remote("wiki")))

    // Once a prompt library reference is in the query, every completion is rejected, even one not
    // present yet.
    inline += QueryBoxState.InlineReference(TextRange(5, 9), PromptLibraryReference("p", "text"))
    assertEquals(false, filter(remote("wiki")))
  }

  @Test
  fun `stored history drops entries without query or time and comes oldest first`() {
    // Entries missing a timestamp or a query are dropped and the rest sorted by timestamp: 20 and
    // 10 come out as earlier (10), then later (20).
    val entries = listOf(
      QueryHistoryEntry(timestamp = 20, query = "later"),
      QueryHistoryEntry(timestamp = null, query = "no time"),
      QueryHistoryEntry(timestamp = 10, query = "earlier"),
      QueryHistoryEntry(timestamp = 30, query = null),
    ).asHistoryEntries()
    assertEquals(listOf("earlier", "later"), entries.map { it.query })
  }

  @Test
  fun `the query box takes a staged query, text dropped at the cursor, and history from the settings, and clears`() {
    val controller =
      QueryBoxController.create(ProjectManager.getInstance().defaultProject, CoroutineScope(Dispatchers.Default), Dispatchers.Unconfined, Dispatchers.Default)
    val state = controller.queryBoxState
    // Added before setQuery so the test can see that setting the query clears existing references.
    state.inlineReferences += QueryBoxState.InlineReference(TextRange(0, 4), remote("docs"))
    controller.setQuery("fix the build")
    assertEquals("fix the build", state.textFieldState.text.toString())
    assertEquals(0, state.inlineReferences.size)

    // Selects "the" (offsets 4 to 7) in "fix the build", so insertQuery replaces it: "fix a build"
    // with the cursor after "a", at 5.
    state.textFieldState.edit { selection = androidx.compose.ui.text.TextRange(4, 7) }
    controller.insertQuery("a")
    assertEquals("fix a build", state.textFieldState.text.toString())
    assertEquals(5, state.textFieldState.selection.start)

    // The empty QueryHistoryEntry() is left out, so only "earlier" reaches queryHistory.
    controller.setHistory(listOf(QueryHistoryEntry(timestamp = 1, query = "earlier"), QueryHistoryEntry()))
    assertEquals(listOf("earlier"), state.queryHistory.map { it.query })

    controller.resetTextField()
    assertEquals("", state.textFieldState.text.toString())
  }

  @Test
  fun `an accepted completion replaces the typed at-text with a reference, or with a prompt library item's text`() {
    val controller =
      QueryBoxController.create(ProjectManager.getInstance().defaultProject, CoroutineScope(Dispatchers.Default), Dispatchers.Unconfined, Dispatchers.Default)
    val state = controller.queryBoxState
    val popup = controller.completionPopupController
    // The text ends with the typed at-text "@do", which the accepted completion later replaces.
    controller.setQuery("explain @do")
    popup.setCompletions(listOf(remote("wiki"), PromptLibraryReference("Document", "Write docs for this"), remote("docs")))
    assertEquals(5, popup.items.size) // a header for each of the two categories
    assertEquals("wiki", popup.selectedCompletion!!.reference.shortName)
    popup.onSelectionMovedUp() // wraps to the last reference; the remote ones are grouped under their header
    assertEquals("Document", popup.selectedCompletion!!.reference.shortName)
    // Down from Document wraps to wiki, and one more step reaches docs, so the remote group keeps
    // wiki before docs as given.
    popup.onSelectionMovedDown()
    popup.onSelectionMovedDown()
    assertEquals("docs", popup.selectedCompletion!!.reference.shortName)

    // "@do" becomes "@docs " and the reference covers 8 to 13: "explain " is 8 characters and
    // "@docs" 5, the trailing space left outside.
    controller.onCompletionAccepted(null)
    assertEquals("explain @docs ", state.textFieldState.text.toString())
    assertEquals(TextRange(8, 13), state.inlineReferences.single().range)
    assertEquals(0, popup.items.size)

    // The text now ends in a bare "@", an at-text with nothing typed after it.
    state.textFieldState.edit { append("and @") }
    popup.setCompletions(listOf(PromptLibraryReference("Document", "Write docs for this")))
    // A prompt library item is spliced in as its text, with no trailing space, and adds no inline
    // reference, so the count stays at one.
    controller.onCompletionAccepted(null)
    assertEquals("explain @docs and Write docs for this", state.textFieldState.text.toString())
    assertEquals(1, state.inlineReferences.size)
  }
}
