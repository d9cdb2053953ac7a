/*
 * Persists the assistant settings in studiobot.xml as an IntelliJ persistent state component.
 * Every setter logs, writes the field into State, then calls notifySettingsChanged, so listeners
 * run after the new value is stored. The context-sharing mode is read from an enum field and
 * migrates a legacy string field into it on first read. Query history is stored newest-first and
 * is filtered, sorted and capped only when it is read.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.getDefaultModelId
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.Logger

import java.util.Locale

private const val CURRENT_ONBOARDING_VERSION = 3
private const val QUERY_HISTORY_MAX_SIZE = 8

@State(name = "StudioBotSettings", storages = [Storage("studiobot.xml")])
class StudioBotAppSettingsImpl :
  SimplePersistentStateComponent<StudioBotAppSettingsImpl.State>(State()), StudioBotAppSettings {
  private val logger = Logger.getInstance(this::class.java)

  class State : BaseState() {
    // This is the legacy string form, which is only read for migration. The getter and setter
    // clear it once contextSharingModeV2 holds a value.
    var contextSharingMode by string()
    var contextSharingModeV2 by enum<ContextSharingMode>()
    var enableCodeCompletion by property(true)
    var onboardedVersion by property(0)
    var acceptedTermsVersion by property(0)
    var queryHistory by list<QueryHistoryEntry>()
    var isPreviewAttachingEnabled by property(false)
    var geminiApiKey by string()
    var chatModelId by property<ModelIdState?>()

    class ModelIdState : BaseState() {
      var id by string()
      var providerName by string()
      var groupName by string()
      var isFeedbackSupported by property(false)
    }
  }

  override var isCodeCompletionEnabled: Boolean
    get() = state.enableCodeCompletion
    set(value) {
      logger.info("enableCodeCompletion being set to $value")
      state.enableCodeCompletion = value
      notifySettingsChanged()
    }

  override var isPreviewAttachmentEnabled: Boolean
    get() = state.isPreviewAttachingEnabled
    set(value) {
      logger.info("isPreviewAttachingEnabled being set to $value")
      state.isPreviewAttachingEnabled = value
      notifySettingsChanged()
    }

  override var chatModelId: ModelId
    get() = state.chatModelId?.toModelId() ?: getDefaultModelId()
    set(value) {
      logger.info("chatModelId set to $value")
      state.chatModelId =
        State.ModelIdState().apply {
          id = value.id
          providerName = value.providerName
          groupName = value.groupName
          isFeedbackSupported = value.isFeedbackSupported
        }
      notifySettingsChanged()
    }

  override var contextSharingMode: ContextSharingMode
    get() {
      // A stored enum value always wins over the legacy string.
      state.contextSharingModeV2?.let {
        return it
      }

      // For example, the legacy value " ALWAYS_SHARE " trims to "ALWAYS_SHARE" and parses to
      // AlwaysShare. That value is written to V2 and the string is cleared, so later reads take
      // the early return.
      var oldMode: String = state.contextSharingMode?.trim() ?: return ContextSharingMode.Unknown
      val parsedOldMode = readContextSharingModeFrom(oldMode)
      if (parsedOldMode != ContextSharingMode.Unknown) {
        logger.debug(
          "Migrating old/invalid ContextSharingMode value '$oldMode' to '$parsedOldMode'"
        )
        state.contextSharingModeV2 = parsedOldMode
        state.contextSharingMode = null
      }
      return parsedOldMode
    }
    set(value) {
      logger.info("contextSharingMode being set to $value")
      state.contextSharingModeV2 = value
      state.contextSharingMode = null
      notifySettingsChanged()
    }

  /**
   * Accepts the exact CamelCase name or the upper-snake name in any case, so "never_share" maps to
   * NeverShare. "neverShare" matches neither form, so it logs a warning and yields AskPerProject.
   */
  private fun readContextSharingModeFrom(rawMode: String?): ContextSharingMode =
    when {
      rawMode == "AlwaysShare" ||
        rawMode?.uppercase(Locale.ROOT) == "ALWAYS_SHARE" -> ContextSharingMode.AlwaysShare
      rawMode == "AskPerProject" ||
        rawMode?.uppercase(Locale.ROOT) == "ASK_PER_PROJECT" -> ContextSharingMode.AskPerProject
      rawMode == "NeverShare" ||
        rawMode?.uppercase(Locale.ROOT) == "NEVER_SHARE" -> ContextSharingMode.NeverShare
      rawMode == null -> ContextSharingMode.Unknown
      else -> {
        logger.warn(
          "Unsupported Context sharing mode found: '${rawMode}'. Defaulting to AskPerProject..."
        )
        ContextSharingMode.AskPerProject
      }
    }

  override var isOnboardingCompleted: Boolean
    get() = state.onboardedVersion >= CURRENT_ONBOARDING_VERSION
    set(value) {
      val version = if (value) CURRENT_ONBOARDING_VERSION else 0

      logger.info("onboardedVersion being set to $version")
      state.onboardedVersion = version
      notifySettingsChanged()
    }

  override var isAcceptedCurrentTerms: Boolean
    get() = state.acceptedTermsVersion >= CURRENT_ONBOARDING_VERSION
    set(value) {
      val version = if (value) CURRENT_ONBOARDING_VERSION else 0

      logger.info("acceptedTermsVersion being set to $version")
      state.acceptedTermsVersion = version
      notifySettingsChanged()
    }

  /**
   * Invalid entries are dropped, the rest are ordered oldest to newest, and only the 8 newest are
   * kept. The newest entry ends up last in the list.
   */
  override val queryHistory: List<QueryHistoryEntry>
    get() =
      state.queryHistory
        .filter { it.isValid() }
        .sortedBy { it.timestamp }
        .takeLast(QUERY_HISTORY_MAX_SIZE)

  override fun saveQueryInHistory(text: String, references: List<QueryBoxState.InlineReference>) {
    // New entries go to the front, and the stored list is not trimmed here. The 8-entry cap
    // applies only in the queryHistory getter.
    state.queryHistory = listOf(QueryHistoryEntry(System.currentTimeMillis(), text, references)) + state.queryHistory
    notifySettingsChanged()
  }

  /** Clear the query history. */
  override fun clearQueryHistory() {
    state.queryHistory = emptyList()
    notifySettingsChanged()
  }

  /**
   * Failures are logged rather than rethrown, so a setter still completes and its already-written
   * state is kept.
   */
  private fun notifySettingsChanged() {
    try {
      StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
    } catch (e: Exception) {
      logger.error("Unable to notify of settings changes", e)
    }
  }
}
