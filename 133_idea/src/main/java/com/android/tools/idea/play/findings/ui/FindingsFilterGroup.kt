package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.findings.model.AppFinding

/** Filters a list of [AppFinding]s based on filter selection criteria
 * and updates filter related UI elements.
 */
internal class FindingsFilterGroup(private vararg val filters: FindingsFilter) {

  /** Resets the selection of each filter element. */
  fun resetAll() {
    filters.forEach {
      it.resetSelection()
    }
  }

  /** Applies filters and updates count UI for each filter*/
  fun apply(findings: List<AppFinding>): List<AppFinding> {
    filters.forEach {
      // Counts for each filter come from findings that pass every other filter, so a filter's own
      // selection never hides its own options. With two filters, type and severity, the type
      // counts reflect only the chosen severities.
      val others = filters.filterNot { other -> other == it}
      val matchingFindings = findings.filter { finding -> others.all { other -> other.matches(finding) }}
      it.updateCounts(findings, matchingFindings)
    }
    // A finding is kept only when every filter matches it; with no filters, all findings pass.
    return findings.filter { finding -> filters.all { it.matches(finding) }}
  }
}
