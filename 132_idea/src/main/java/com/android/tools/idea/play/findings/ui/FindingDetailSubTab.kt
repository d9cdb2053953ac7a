package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.findings.model.VisualEvidence

/**
 * Sub tabs that can be shown for the details of a finding.
 */
sealed interface FindingDetailSubTab {
  val title: String

  /**
   * Data classes, so tabs with equal content compare equal.
   */
  data class VisualEvidences(val evidences: List<VisualEvidence>) : FindingDetailSubTab {
    override val title: String = "Visual evidence"
  }

  data class StackTrace(val rawStackTrace: String) : FindingDetailSubTab {
    override val title: String = "Stack trace"
  }
}
