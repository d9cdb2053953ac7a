package com.android.tools.idea.findings.model

sealed interface AppFinding {
  val name: String
  val type: FindingType
  val severity: FindingSeverity
  val findingData: FindingData

  val affectedScopes: List<AffectedScope>

  val displayName: String
    get() = type.getFindingDisplayName(findingData)
  val category: FindingCategory
    get() = type.toFindingCategory()
  /**
   * Falls back to an empty string when the type gives no details for this data.
   */
  val details: String
    get() = type.getFindingDetails(findingData) ?: ""

  data class Supported(
    override val name: String,
    override val type: FindingType,
    override val severity: FindingSeverity,
    override val findingData: FindingData,
    override val affectedScopes: List<AffectedScope> = emptyList()
  ) : AppFinding

  data class Unknown(
    override val name: String,
    override val severity: FindingSeverity,
    override val findingData: FindingData,
    override val affectedScopes: List<AffectedScope> = emptyList()
  ) : AppFinding {
    /**
     * Fixed, so an unknown finding always maps to the OTHER category.
     */
    override val type = FindingType.UNKNOWN
  }
}
