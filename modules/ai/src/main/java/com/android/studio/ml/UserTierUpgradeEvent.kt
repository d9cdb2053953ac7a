package com.android.studio.ml

/** The user's tier before and after an upgrade, and where the upgrade was started ([upgradeFlow]). */
data class UserTierUpgradeEvent(val previousTier: String, val currentTier: String, val upgradeFlow: UpgradeFlow) {
  enum class UpgradeFlow {
    SETTINGS,
    MODEL_PICKER,
    TIER_CHIP,
    EXHAUSTIVE_NOTIFICATION,
  }
}
