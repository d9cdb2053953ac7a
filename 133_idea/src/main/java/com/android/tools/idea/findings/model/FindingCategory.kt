package com.android.tools.idea.findings.model

/**
 * Each entry carries the label shown to users for that category.
 */
enum class FindingCategory(val displayName: String) {
  TECHNICAL_QUALITY("Technical quality"),
  USER_EXPERIENCE("User experience"),
  OTHER("Other"),
}
