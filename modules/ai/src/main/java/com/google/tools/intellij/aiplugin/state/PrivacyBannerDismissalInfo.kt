package com.google.tools.intellij.aiplugin.state

/** Whether, and when (epoch milliseconds), a user dismissed the privacy banner (kept in the settings, so read-write). */
data class PrivacyBannerDismissalInfo(
  var dismissalType: DismissalType = DismissalType.NOT_DISMISSED,
  var timestamp: Long? = null,
)
