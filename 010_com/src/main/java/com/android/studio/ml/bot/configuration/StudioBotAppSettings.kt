/*
 * Holds the application-wide assistant settings, which getInstance resolves through the service
 * container. isContextSharingEnabled derives the effective context-sharing decision from the user
 * type, a flag and the stored mode. The converters map ModelId to and from the persisted
 * ModelIdState.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

interface StudioBotAppSettings {
  var isCodeCompletionEnabled: Boolean

  var isPreviewAttachmentEnabled: Boolean

  var chatModelId: ModelId

  var contextSharingMode: ContextSharingMode

  var isOnboardingCompleted: Boolean

  var isAcceptedCurrentTerms: Boolean

  val queryHistory: List<QueryHistoryEntry>

  fun saveQueryInHistory(text: String, references: List<QueryBoxState.InlineReference>)

  fun clearQueryHistory()

  companion object {
    fun getInstance(): StudioBotAppSettings = service()
  }
}

/**
 * The mode is skipped, and the result is true, when the current user info counts as business and
 * the alwaysShareContext flag is on. Otherwise AskPerProject defers to the project's own opt-in,
 * and Unknown behaves like NeverShare.
 */
fun StudioBotAppSettings.isContextSharingEnabled(project: Project): Boolean {
  val isUserEnterprise =
    GeminiUserInfo.isBusiness(GeminiUserInfoProvider.current().userInfo.value)
  if (isUserEnterprise && StudioBotFlags.getInstance().alwaysShareContext()) {
    return true
  }
  return when (contextSharingMode) {
    ContextSharingMode.AlwaysShare -> true
    ContextSharingMode.AskPerProject ->
      project.service<StudioBotProjectSettings>().projectContextSharing ==
        StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn
    ContextSharingMode.NeverShare -> false
    ContextSharingMode.Unknown -> false
  }
}

private const val CURRENT_ONBOARDING_VERSION = 3

/**
 * Returns null if either id or providerName is missing, so a partially stored state yields no
 * model. engine is not persisted and always comes back null.
 */
fun StudioBotAppSettingsImpl.State.ModelIdState.toModelId():
  ModelId? =
  ModelId(
    id = this.id ?: return null,
    providerName = this.providerName ?: return null,
    groupName = groupName,
    isFeedbackSupported = isFeedbackSupported,
    engine = null,
  )

fun ModelId.toModelIdState(): StudioBotAppSettingsImpl.State.ModelIdState =
  StudioBotAppSettingsImpl.State.ModelIdState().apply {
    id = this@toModelIdState.id
    providerName = this@toModelIdState.providerName
    groupName = this@toModelIdState.groupName
    isFeedbackSupported = this@toModelIdState.isFeedbackSupported
  }
