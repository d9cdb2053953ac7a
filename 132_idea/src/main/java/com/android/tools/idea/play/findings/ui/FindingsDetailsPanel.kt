package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.findings.model.FindingContext
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting const val EMPTY_DETAILS_TEXT: String = "Select a finding to view details."

/**
 * Returns the list of sub tabs based on the context data available.
 */
internal fun getAvailableSubTabs(context: FindingContext): List<FindingDetailSubTab> {
  val stackTrace = context.stackTrace
  // Evidence with a blank url is dropped; if none remains, no visual evidence tab is added.
  val validEvidences = context.visualEvidences.filter { it.url.isNotBlank() }
  // Stack trace always comes before visual evidence; the list is empty when neither exists.
  return buildList {
    if (stackTrace != null) add(FindingDetailSubTab.StackTrace(stackTrace.raw))
    if (validEvidences.isNotEmpty()) add(FindingDetailSubTab.VisualEvidences(validEvidences))
  }
}
