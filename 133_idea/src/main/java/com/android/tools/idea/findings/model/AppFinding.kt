package com.android.tools.idea.findings.model

/**
 * A finding that Play reports for an app, as the findings tab shows it. [sourceDataJsonPayload] is the finding as Play
 * sent it, in JSON.
 */
data class AppFinding(
  val name: String,
  val category: FindingCategory,
  val severity: FindingSeverity,
  val displayName: String,
  val description: String,
  val affectedScopes: List<AffectedScope> = emptyList(),
  val context: FindingContext = FindingContext.EMPTY,
  val sourceDataJsonPayload: String = "",
)
