/*
 * Holds the application-level Studio Bot settings, persisted by the platform state component into
 * studiobot.xml. Each setter logs the change, writes the State field and then notifies
 * StudioBotSettingsNotificationService so listeners see the new value. The sharing mode lives in
 * an enum field plus a legacy string that the getter migrates on read. Onboarding and terms
 * acceptance are stored as versions compared against 3, and query history is a persisted list that
 * the getter filters, orders and caps.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.defaultModelId
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.xmlb.annotations.Attribute
import java.util.Locale

@com.intellij.openapi.components.State(
  name = "StudioBotSettings",
  storages = [
    Storage("studiobot.xml"),
  ]
)
class StudioBotAppSettingsImpl :
  SimplePersistentStateComponent<StudioBotAppSettingsImpl.State>(StudioBotAppSettingsImpl.State()), StudioBotAppSettings {

  private val logger = Logger.getInstance(StudioBotAppSettingsImpl::class.java)

  class State : BaseState() {
    // Legacy string form of the sharing mode. It is only read when contextSharingModeV2 is null,
    // and it is nulled once migrated or overwritten.
    var contextSharingMode: String? by string()
    var contextSharingModeV2: ContextSharingMode? by enum<ContextSharingMode>()
    var enableCodeCompletion: Boolean by property(true)
    var onboardedVersion: Int by property(0)
    var acceptedTermsVersion: Int by property(0)
    var queryHistory: MutableList<QueryHistoryEntry> by list()
    var isPreviewAttachingEnabled: Boolean by property(false)
    var geminiApiKey: String? by string()

    // Serialized through ModelIdConverter; the predicate tells BaseState which value counts as the
    // default.
    @get:Attribute(converter = ModelIdConverter::class)
    var chatModelId: ModelId by property(defaultModelId) { it == defaultModelId }
  }

  override fun isCodeCompletionEnabled(): Boolean {
    return state.enableCodeCompletion
  }

  override fun setCodeCompletionEnabled(value: Boolean) {
    logger.info("enableCodeCompletion being set to $value")
    state.enableCodeCompletion = value
    notifySettingsChanged()
  }

  override fun isPreviewAttachmentEnabled(): Boolean {
    return state.isPreviewAttachingEnabled
  }

  override fun setPreviewAttachmentEnabled(value: Boolean) {
    logger.info("isPreviewAttachingEnabled being set to $value")
    state.isPreviewAttachingEnabled = value
    notifySettingsChanged()
  }

  override fun getChatModelId(): ModelId {
    return state.chatModelId
  }

  override fun setChatModelId(value: ModelId) {
    logger.info("chatModelId set to $value")
    state.chatModelId = value
    notifySettingsChanged()
  }

  /**
   * The enum field wins. Otherwise the trimmed legacy string is parsed and, unless the result is
   * Unknown, copied into the enum field with the legacy field cleared, without sending a change
   * notification. For example, ' ask_per_project ' trims and uppercases to ASK_PER_PROJECT, so
   * AskPerProject is stored and returned. With neither field set, the result is Unknown.
   */
  override fun getContextSharingMode(): ContextSharingMode {
    val newMode = state.contextSharingModeV2
    if (newMode != null) return newMode

    val oldMode = state.contextSharingMode?.trim()
    if (oldMode != null) {
      val parsedOldMode = readContextSharingModeFrom(oldMode)
      if (parsedOldMode != ContextSharingMode.Unknown) {
        logger.debug("Migrating old/invalid ContextSharingMode value '$oldMode' to '$parsedOldMode'")
        state.contextSharingModeV2 = parsedOldMode
        state.contextSharingMode = null
      }
      return parsedOldMode
    }

    return ContextSharingMode.Unknown
  }

  override fun setContextSharingMode(value: ContextSharingMode) {
    logger.info("contextSharingMode being set to $value")
    state.contextSharingModeV2 = value
    state.contextSharingMode = null
    notifySettingsChanged()
  }

  /**
   * Accepts the exact CamelCase names, or the UPPER_SNAKE names in any letter case. Any other
   * non-null text logs a warning and falls back to AskPerProject, so only null gives Unknown.
   */
  private fun readContextSharingModeFrom(rawMode: String?): ContextSharingMode {
    return when {
      rawMode == "AlwaysShare" || rawMode?.uppercase(Locale.ROOT) == "ALWAYS_SHARE" -> ContextSharingMode.AlwaysShare
      rawMode == "AskPerProject" || rawMode?.uppercase(Locale.ROOT) == "ASK_PER_PROJECT" -> ContextSharingMode.AskPerProject
      rawMode == "NeverShare" || rawMode?.uppercase(Locale.ROOT) == "NEVER_SHARE" -> ContextSharingMode.NeverShare
      rawMode == null -> ContextSharingMode.Unknown
      else -> {
        logger.warn("Unsupported Context sharing mode found: '$rawMode'. Defaulting to AskPerProject...")
        ContextSharingMode.AskPerProject
      }
    }
  }

  /**
   * A stored version of 3 or more counts as done; the setter below writes 3 for true and 0 for
   * false.
   */
  override fun isOnboardingCompleted() = state.onboardedVersion >= 3

  override fun setOnboardingCompleted(value: Boolean) {
    val version = if (value) 3 else 0
    logger.info("onboardedVersion being set to $version")
    state.onboardedVersion = version
    notifySettingsChanged()
  }

  override fun isAcceptedCurrentTerms(): Boolean {
    return state.acceptedTermsVersion >= 3
  }

  override fun setAcceptedCurrentTerms(value: Boolean) {
    val version = if (value) 3 else 0
    logger.info("acceptedTermsVersion being set to $version")
    state.acceptedTermsVersion = version
    notifySettingsChanged()
  }

  /**
   * Saving prepends entries, but this sorts by id (the save-time millisecond clock) ascending and
   * keeps the last 8. Callers therefore get the 8 newest valid entries, oldest first; the stored
   * list is not trimmed here.
   */
  override fun getQueryHistory(): List<QueryHistoryEntry> {
    return state.queryHistory
      .filter { it.isValid() }
      .sortedBy { it.id }
      .takeLast(8)
  }

  override fun saveQueryInHistory(text: String, references: List<QueryBoxState.InlineReference>) {
    state.queryHistory.add(0, QueryHistoryEntry(id = System.currentTimeMillis(), text = text, references = references))
    notifySettingsChanged()
  }

  override fun clearQueryHistory() {
    state.queryHistory.clear()
    notifySettingsChanged()
  }

  /**
   * Failures are logged rather than thrown, so a setter's state change stays in place even when
   * listeners cannot be told.
   */
  private fun notifySettingsChanged() {
    try {
      StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
    } catch (e: Exception) {
      logger.error("Unable to notify of settings changes", e)
    }
  }
}
