package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.android.studio.ml.QueryReference
import com.intellij.openapi.util.TextRange

/** What the query box holds. */
class QueryBoxState {
  /** A `@` reference typed in the query: the [range] of the query text it spans and what it stands for. */
  data class InlineReference(val range: TextRange, val reference: QueryReference)
}
