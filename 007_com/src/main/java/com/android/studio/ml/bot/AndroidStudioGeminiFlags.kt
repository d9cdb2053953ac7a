/*
 * Implements StudioBotFlags for Android Studio by answering each feature query from a StudioFlags
 * entry, calling get() on every query so that no value is held in this class. A few answers depend
 * on the signed-in user instead. alwaysShareContext and folder selection check for the business
 * tier, and bring-your-own-key checks for the free tier. Each of these reads
 * GeminiUserInfoProvider's current userInfo value at call time. Several queries return fixed
 * constants whatever the flags say. The class has no state of its own, so its methods can be
 * called in any order.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.tools.idea.flags.StudioFlags

class AndroidStudioGeminiFlags : StudioBotFlags {
  override fun alwaysShareContext(): Boolean {
    // Context sharing is forced only for business users and no StudioFlags entry is read, so no
    // flag can turn this on or off.
    val userInfo = GeminiUserInfoProvider.current().userInfo.value
    return GeminiUserInfo.isBusiness(userInfo)
  }

  override fun isEditorActionContextEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_EDITOR_ACTION_CONTEXT_ENABLED.get()
  }

  override fun areTransformsEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_TRANSFORMS_ENABLED.get()
  }

  override fun isTransformHistoryEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_TRANSFORM_HISTORY_ENABLED.get()
  }

  override fun showTransformHistoryForwardBack(): Boolean {
    return StudioFlags.STUDIOBOT_SHOW_TRANSFORM_HISTORY_FORWARD_BACK.get()
  }

  override fun allowTransformsWithCitations(): Boolean {
    return StudioFlags.STUDIOBOT_ALLOW_TRANSFORMS_WITH_CITATIONS.get()
  }

  override fun isMultiFileTransformOutputEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_MULTIFILE_TRANSFORM_OUTPUT_ENABLED.get()
  }

  override fun isTransformSessionDiffEditorViewerEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_TRANSFORM_SESSION_DIFF_EDITOR_VIEWER_ENABLED.get()
  }

  override fun areFlexibleTransformSuggestionsEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_FLEXIBLE_TRANSFORM_SUGGESTIONS_ENABLED.get()
  }

  override fun areExperimentalSlashActionsEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_EXPERIMENTAL_SLASH_COMMANDS_ENABLED.get()
  }

  override fun isContextAttachmentEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_CONTEXT_ATTACHMENT_ENABLED.get()
  }

  override fun isFolderContextSelectionEnabled(): Boolean {
    // Business users get folder selection even when the flag is off, and for everyone else the
    // flag decides. The tier check runs first and short-circuits the flag read.
    return GeminiUserInfo.isBusiness(GeminiUserInfoProvider.current().userInfo.value) || StudioFlags.STUDIOBOT_FOLDER_CONTEXT_SELECTION_ENABLED.get()
  }

  override fun folderContextMaxIncludedFiles(): Long {
    // The flag's Long is returned unchanged with no bounds applied, so a zero or negative value
    // reaches callers as is.
    return StudioFlags.STUDIOBOT_FOLDER_CONTEXT_MAX_INCLUDED_FILES.get()
  }

  override fun isAttachmentSupportEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_ATTACHMENTS.get()
  }

  override fun isTestScenarioGenerationEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_GENERATE_TEST_SCENARIOS.get()
  }

  override fun useCurrentFileContext(): Boolean {
    return StudioFlags.STUDIOBOT_CURRENT_FILE_CONTEXT.get()
  }

  override fun useRecentFilesContext(): Boolean {
    return StudioFlags.STUDIOBOT_RECENT_FILES_CONTEXT.get()
  }

  override fun useAgentMdContext(): Boolean {
    return StudioFlags.STUDIOBOT_AGENT_MD_FILES_CONTEXT.get()
  }

  override fun isCompilerErrorContextEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_COMPILER_ERROR_CONTEXT_ENABLED.get()
  }

  override fun isProjectFactsContextEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_PROJECT_FACTS_CONTEXT_ENABLED.get()
  }

  override fun isCommitMessageSuggestionEnabled(): Boolean {
    return StudioFlags.COMMIT_MESSAGE_SUGGESTION.get()
  }

  override fun isCommitMessageSuggestionOverrideEnabled(): Boolean {
    return StudioFlags.COMMIT_MESSAGE_SUGGESTION_OVERRIDE.get()
  }

  override fun isRethinkVariableNamesActionEnabled(): Boolean {
    return StudioFlags.AI_RETHINK_ACTION.get()
  }

  override fun isRenameActionEnabled(): Boolean {
    return StudioFlags.AI_RENAME_ACTION.get()
  }

  override fun isPromptLibraryEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_PROMPT_LIBRARY_ENABLED.get()
  }

  override fun usePromptLibraryBuiltInPrompts(): Boolean {
    // Built-in prompts are always used, whether or not isPromptLibraryEnabled reports the library
    // as enabled.
    return true
  }

  override fun isPromptLibraryRulesEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_PROMPT_LIBRARY_RULES_ENABLED.get()
  }

  override fun isPromptLibraryChatLookupEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_PROMPT_LIBRARY_CHAT_LOOKUP_ENABLED.get()
  }

  override fun isMcpHostEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_MCP_HOST_ENABLED.get()
  }

  override fun isAutoScrollButtonEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_SCROLL_TO_BOTTOM_ENABLED.get()
  }

  override fun isApplyChangesActionEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_APPLY_CHANGES_ACTION_ENABLED.get()
  }

  override fun isAcceptChangesActionEnabled(): Boolean {
    // Fixed to false, unlike the apply-changes action above, which follows its flag.
    return false
  }

  override fun isSuggestionSmartGroupingEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_SUGGESTION_SMART_GROUPING_ENABLED.get()
  }

  override fun isComposePreviewGeneratePreviewEnabled(): Boolean {
    return StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW.get()
  }

  override fun isComposePreviewGenerateAllPreviewsForFileEnabled(): Boolean {
    // Reads the same flag as isComposePreviewGeneratePreviewEnabled, so the single-preview and
    // all-previews actions are switched on and off together.
    return StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW.get()
  }

  override fun isComposeGenerateSampleDataEnabled(): Boolean {
    return StudioFlags.COMPOSE_GENERATE_SAMPLE_DATA.get()
  }

  override fun isFixWithGeminiEditorActionEnabled(): Boolean {
    return StudioFlags.FIX_WITH_AI_EDITOR_ACTION.get()
  }

  override fun areBuildConfigFilesInAskGeminiContextIncluded(): Boolean {
    return StudioFlags.STUDIOBOT_ASK_GEMINI_INCLUDE_BUILD_FILES_IN_CONTEXT.get()
  }

  override fun supportGiasEnterprise(): Boolean {
    return StudioFlags.STUDIOBOT_SUPPORT_GIAS_ENTERPRISE.get()
  }

  override fun supportGiasDasherAccounts(): StudioBotFlags.Companion.DasherAccountSupportMode {
    // Maps the three StudioFlags modes one to one onto the StudioBotFlags enum. Because this when
    // is an exhaustive expression, adding a mode to StudioFlags.DasherSupportMode stops
    // compilation until that mode is mapped here.
    return when (StudioFlags.STUDIOBOT_SUPPORT_GIAS_DASHER_ACCOUNTS.get()) {
      StudioFlags.DasherSupportMode.NEVER -> StudioBotFlags.Companion.DasherAccountSupportMode.Never
      StudioFlags.DasherSupportMode.AUTO -> StudioBotFlags.Companion.DasherAccountSupportMode.Auto
      StudioFlags.DasherSupportMode.ALWAYS -> StudioBotFlags.Companion.DasherAccountSupportMode.Always
    }
  }

  override fun isShowShimmeringPlaceholder(): Boolean {
    return StudioFlags.STUDIOBOT_SHIMMER_PLACEHOLDER.get()
  }

  override fun isSlashCommandEnabled(): Boolean {
    // Fixed to false. areExperimentalSlashActionsEnabled is a separate flag-backed query and has
    // no effect on this result.
    return false
  }

  override fun isAgentModeEnabled(): Boolean {
    return StudioFlags.GEMINI_AGENT_MODE.get()
  }

  override fun isPlanningModeEnabled(): Boolean = StudioFlags.STUDIOBOT_PLANNING_MODE.get()

  override fun isTrajectoryUiEnabledInEditorTabs(): Boolean = StudioFlags.STUDIOBOT_TRAJECTORY_UI_IN_EDITOR_TABS.get()

  override fun isNewProjectAgentEnabled(): Boolean {
    return StudioFlags.GEMINI_NEW_PROJECT_AGENT.get()
  }

  override fun isAdvertiserEnabled(): Boolean {
    // The answer comes from the flag that controls showing the sign-in dialog.
    return StudioFlags.GEMINI_SHOW_SIGN_IN_DIALOG.get()
  }

  override fun isBringYourOwnKeyEnabled(): Boolean {
    // Both conditions must hold. With the flag on, a user who is not on the free tier still gets
    // false. The flag is read first, so user info is only fetched when the flag is on.
    return StudioFlags.GEMINI_BRING_YOUR_OWN_KEY_ENABLED.get() && isFreeTier()
  }

  override fun verifyUserTierInAidaRpcs(): Boolean {
    return StudioFlags.GEMINI_VERIFY_USER_TIER_IN_ALL_AIDA_RPCS.get()
  }

  override fun isNextPredictionEnabled(): Boolean {
    return StudioFlags.GEMINI_NEXT_PREDICTION.get()
  }

  override fun isQuickEditEnabled(): Boolean = StudioFlags.GEMINI_QUICK_EDIT.get()

  override fun isQueryStateInTimelineEnabled(isAgentMode: Boolean): Boolean {
    // Agent mode and chat have separate status-banner flags, and the caller's isAgentMode picks
    // which one is read. For example, true reads only the agent-mode flag.
    return if (isAgentMode)
      StudioFlags.STUDIOBOT_AGENT_MODE_QUERY_STATUS_BANNER_ENABLED.get()
    else
      StudioFlags.STUDIOBOT_CHAT_QUERY_STATUS_BANNER_ENABLED.get()
  }

  /**
   * Constant false; no flag controls multi-session chat.
   */
  override fun isMultiSessionChatEnabled(): Boolean = false

  override fun isStopButtonEnabled(): Boolean {
    return StudioFlags.STUDIOBOT_STOP_BUTTON_ENABLED.get()
  }

  /**
   * Returns true if the "Edit Chat Request" action in the conversation is enabled.
   */
  override fun isEditChatRequestButtonEnabled(): Boolean = false

  /**
   * Returns true if the "Delete Chat Request" action in the conversation  is enabled.
   */
  override fun isDeleteChatRequestButtonEnabled(): Boolean = false

  /**
   * Returns true if the "Regenerate Chat Request" action in the conversation is enabled.
   */
  override fun isRegenerateChatRequestButtonEnabled(): Boolean = false

  /**
   * Reads the provider's current user info on every call, so a tier change shows up in the next
   * isBringYourOwnKeyEnabled call without any refresh here.
   */
  private fun isFreeTier(): Boolean =
    GeminiUserInfo.isFree(GeminiUserInfoProvider.current().userInfo.value)

  /**
   * Flag-backed like the other queries, and unlike bring-your-own-key it is not limited to any
   * user tier.
   */
  override fun isLocalModelsEnabled(): Boolean = StudioFlags.LOCAL_MODELS_ENABLED.get()
}
