package com.google.tools.intellij.aiplugin.state

/** Whether, and when (epoch milliseconds), a user dismissed the privacy banner. */
data class PrivacyBannerDismissalInfo(
  val dismissalType: DismissalType = DismissalType.NOT_DISMISSED,
  val timestamp: Long? = null,
)
