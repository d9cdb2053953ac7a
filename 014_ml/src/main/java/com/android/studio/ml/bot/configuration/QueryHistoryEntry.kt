package com.android.studio.ml.bot.configuration

import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.Tag
import com.intellij.util.xmlb.annotations.Text

/**
 * Basic class to store history entry.
 */
@Tag("historyEntry")
data class QueryHistoryEntry(
    @Attribute
    var timestamp: Long? = null,
    @Text
    var query: String? = null,
    /** The `@` references typed in the query. */
    var references: List<QueryBoxState.InlineReference> = emptyList(),
) {
    /**
     * Entries missing a timestamp or query are dropped when history is read.
     */
    fun isValid() = timestamp != null && query != null
}
