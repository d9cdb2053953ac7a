// Stand-in for the IntelliJ Platform's com.intellij.execution.filters.Filter: finds the parts of a console line to
// turn into links.
package com.intellij.execution.filters

interface Filter {
  /** The links of [line], whose end is at [entireLength] of the console's text; null when there are none. */
  fun applyFilter(line: String, entireLength: Int): Result?

  /** One link: the console text from [highlightStartOffset] to [highlightEndOffset] opens [hyperlinkInfo]. */
  open class ResultItem(val highlightStartOffset: Int, val highlightEndOffset: Int, val hyperlinkInfo: HyperlinkInfo?)

  class Result(val resultItems: List<ResultItem>)
}
