package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.android.studio.ml.ContextReference
import com.android.studio.ml.PromptLibraryReference
import com.android.studio.ml.QueryReference
import com.android.studio.ml.RawQueryReference
import com.android.studio.ml.RemoteContextReference
import com.android.studio.ml.ToolReference
import com.android.studio.ml.bot.configuration.QueryHistoryEntry
import org.jetbrains.annotations.VisibleForTesting

/**
 * Returns a predicate that accepts a completion only if none of the current inline references
 * already refers to the same item. Any existing prompt library, tool or raw query reference
 * rejects every completion.
 */
@VisibleForTesting
fun noDuplicateReferencesFilter(inlineReferences: () -> List<QueryBoxState.InlineReference>): (
  QueryReference
) -> Boolean = { completion ->
  inlineReferences().none { reference ->
    when (val referencedItem = reference.referencedItem) {
      is ContextReference ->
        completion is ContextReference && referencedItem.file == completion.file
      is RemoteContextReference ->
        completion is RemoteContextReference && referencedItem.id == completion.id
      is PromptLibraryReference, is ToolReference, is RawQueryReference, is com.android.studio.ml.TerminalReference -> true
    }
  }
}

/**
 * Converts stored history into state entries, dropping any that fail isValid() and ordering the
 * rest by ascending timestamp, so the oldest comes first.
 */
@VisibleForTesting
fun List<QueryHistoryEntry>.asHistoryEntries(): List<QueryBoxState.HistoryEntry> {
  return this.filter { it.isValid() }.map {
    // These non-null assertions throw unless isValid() guarantees that query and timestamp are
    // set, so the filter must run before this map.
    QueryBoxState.HistoryEntry(query = it.query!!, references = it.references, timestamp = it.timestamp!!)
  }.sortedBy { it.timestamp }
}
