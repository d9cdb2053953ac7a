/*
 * Defines display-labelled finding categories and maps each FindingType to exactly one of them,
 * with UNKNOWN falling into OTHER.
 */
package com.android.tools.idea.findings.model

import com.android.tools.idea.findings.model.FindingType.*

enum class FindingCategory(val displayName: String) {
  TECHNICAL_QUALITY("Technical quality"),
  USER_EXPERIENCE("User experience"),
  OTHER("Other"),
}

/**
 * With no else branch, this when must cover every FindingType, so a new type fails to compile
 * until mapped here.
 */
fun FindingType.toFindingCategory() =
  when (this) {
    DRM_APP_COMPAT,
    VITALS_ANOMALY,
    VITALS_BAD_BEHAVIOR,
    VITALS_DEVICE_BAD_BEHAVIOR,
    SDK_HAS_CRASH_ANNOTATION -> FindingCategory.TECHNICAL_QUALITY
    EDGE_TO_EDGE_COMPAT -> FindingCategory.USER_EXPERIENCE
    UNKNOWN -> FindingCategory.OTHER
  }
