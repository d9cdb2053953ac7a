package com.google.tools.intellij.aiplugin.state

data class AiPluginSettings(
  @Volatile var gcpProjectByEmail: Map<String, GcpProjectSettings> = mapOf(),
  @Volatile var lastLicenseNotification: Long? = null,
  @Volatile var lastUpsellNotificationTimestampByEmail: Map<String, Long> = mapOf(),
  /**
   * Whether or not the shortcut notification has been shown to the user.
   */
  @Volatile var shortcutNotificationShown: Boolean? = false,
  /**
   * Maps an email to info about whether, and in what way, a privacy banner has been dismissed.
   */
  @Volatile var privacyBannerDismissedByEmail: Map<String, PrivacyBannerDismissalInfo> = mapOf(),
  /**
   * The email of the last logged-in user.
   */
  @Volatile var lastLoggedInEmail: String? = null,
  /**
   * Whether or not the user has enabled blocking of cited content.
   */
  @Volatile var blockingCitedContentEnabled: Boolean = false,
  /**
   * Whether or not the user has requested to use streaming for chat responses.
   */
  @Volatile var useStreamingChat: Boolean = true,
  /**
   * Whether gotIt notification has been shown on chat box tooltip
   */
  @Volatile var gotItToolTipsShown: Boolean = false,
  /**
   * Whether to show release notes notification message in chat.
   */
  @Volatile var shouldShowReleaseNotesNotificationMessageInChat: Boolean = false
)
