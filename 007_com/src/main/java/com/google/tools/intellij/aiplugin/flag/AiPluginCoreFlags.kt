/*
 * Answers the StudioBotFlags interface for this plugin: each method either returns a fixed
 * constant or asks FeatureFlagsService.getInstance() and returns its current value. The class
 * keeps no state of its own, so a service-backed flag is read again on every call, and a constant
 * flag changes only by editing this code. Only some features have a switch in the service; their
 * sub-options mostly stay fixed here, so turning such a feature on does not turn on its related
 * extras.
 */
package com.google.tools.intellij.aiplugin.flag

import com.android.studio.ml.bot.StudioBotFlags

internal class AiPluginCoreFlags : StudioBotFlags {

  override fun alwaysShareContext() = true

  override fun isEditorActionContextEnabled(): Boolean = true

  /**
   * Only the base transform feature follows the service; history, multi-file output, diff viewer
   * and flexible suggestions below are fixed to false.
   */
  override fun areTransformsEnabled(): Boolean =
    FeatureFlagsService.getInstance().isCustomTransformEnabled()

  override fun isTransformHistoryEnabled(): Boolean = false

  override fun isMultiFileTransformOutputEnabled(): Boolean = false

  override fun isTransformSessionDiffEditorViewerEnabled() : Boolean = false

  override fun areFlexibleTransformSuggestionsEnabled(): Boolean = false

  override fun showTransformHistoryForwardBack(): Boolean = false

  override fun allowTransformsWithCitations(): Boolean = true

  override fun areExperimentalSlashActionsEnabled(): Boolean = false

  override fun isContextAttachmentEnabled(): Boolean =
    FeatureFlagsService.getInstance().isContextAttachmentEnabled()

  override fun isAttachmentSupportEnabled(): Boolean = false

  override fun isTestScenarioGenerationEnabled(): Boolean = false

  override fun useCurrentFileContext(): Boolean = true

  override fun useRecentFilesContext(): Boolean = true

  override fun useAgentMdContext(): Boolean = true

  override fun isCompilerErrorContextEnabled(): Boolean = false

  override fun isProjectFactsContextEnabled(): Boolean = false

  override fun isFolderContextSelectionEnabled(): Boolean =
    FeatureFlagsService.getInstance().isFolderContextSelectionEnabled()

  /**
   * The service's number is passed through unchanged, with no lower or upper bound applied here,
   * so zero or a negative value reaches callers as is.
   */
  override fun folderContextMaxIncludedFiles(): Long =
    FeatureFlagsService.getInstance().folderContextMaxIncludedFiles()

  override fun isCommitMessageSuggestionEnabled(): Boolean = false

  override fun isCommitMessageSuggestionOverrideEnabled(): Boolean = false

  override fun isRethinkVariableNamesActionEnabled(): Boolean = false

  override fun isRenameActionEnabled(): Boolean = false

  /**
   * The prompt library and its rules each have their own service flag, while built-in prompts and
   * chat lookup stay off whatever the service says.
   */
  override fun isPromptLibraryEnabled(): Boolean =
    FeatureFlagsService.getInstance().customPromptsEnabled()

  override fun usePromptLibraryBuiltInPrompts(): Boolean = false

  override fun isPromptLibraryRulesEnabled(): Boolean =
    FeatureFlagsService.getInstance().isCustomRulesEnabled()

  override fun isPromptLibraryChatLookupEnabled(): Boolean = false

  /**
   * The host flag reads the service's server flag, so both names refer to one switch.
   */
  override fun isMcpHostEnabled(): Boolean =
    FeatureFlagsService.getInstance().isMcpServerEnabled()

  /**
   * Apply and accept both read the same service flag, so they are always on or off together;
   * splitting them needs a second flag in the service.
   */
  override fun isApplyChangesActionEnabled(): Boolean =
    FeatureFlagsService.getInstance().structuredCodeEditsEnabled()

  override fun isAcceptChangesActionEnabled(): Boolean =
    FeatureFlagsService.getInstance().structuredCodeEditsEnabled()

  override fun isDebounceAfterFetchingEnabled(): Boolean =
    FeatureFlagsService.getInstance().debounceAfterFetchingEnabled()

  /**
   * The delay is returned whether or not the debounce flag above is on; this class does not link
   * the two values.
   */
  override fun debounceAfterFetchingMs(): Long =
    FeatureFlagsService.getInstance().debounceAfterFetchingMs()

  override fun isSuggestionSmartGroupingEnabled(): Boolean = false

  override fun isAutoScrollButtonEnabled(): Boolean = true

  override fun isComposePreviewGeneratePreviewEnabled(): Boolean = false

  override fun isComposePreviewGenerateAllPreviewsForFileEnabled(): Boolean = false

  override fun isComposeGenerateSampleDataEnabled(): Boolean = false

  override fun isFixWithGeminiEditorActionEnabled(): Boolean = true

  override fun areBuildConfigFilesInAskGeminiContextIncluded(): Boolean = false

  override fun supportGiasEnterprise(): Boolean = false

  /**
   * Always the Never mode of the companion enum, with no service lookup.
   */
  override fun supportGiasDasherAccounts(): StudioBotFlags.Companion.DasherAccountSupportMode =
    StudioBotFlags.Companion.DasherAccountSupportMode.Never

  override fun isShowShimmeringPlaceholder(): Boolean = false

  override fun isSlashCommandEnabled(): Boolean = true

  override fun isAgentModeEnabled(): Boolean = FeatureFlagsService.getInstance().isAgenticChatEnabled()

  override fun isNewProjectAgentEnabled(): Boolean = false

  override fun isAdvertiserEnabled(): Boolean = false

  override fun isBringYourOwnKeyEnabled(): Boolean = false

  override fun verifyUserTierInAidaRpcs(): Boolean = true

  override fun isNextPredictionEnabled(): Boolean = false

  /**
   * The argument is ignored, so the result is true for agent and non-agent mode alike.
   */
  override fun isQueryStateInTimelineEnabled(isAgentMode: Boolean): Boolean {
    return true
  }

  /**
   * Read as a property on the service, unlike the neighbouring flags, which are method calls.
   */
  override fun isMultiSessionChatEnabled(): Boolean =
    FeatureFlagsService.getInstance().isMultiSessionChatEnabled

  override fun isStopButtonEnabled(): Boolean =
    FeatureFlagsService.getInstance().chatStopButtonEnabled()

  override fun isEditChatRequestButtonEnabled(): Boolean =
    FeatureFlagsService.getInstance().isEditChatRequestButtonEnabled()

  override fun isDeleteChatRequestButtonEnabled(): Boolean =
    FeatureFlagsService.getInstance().isDeleteChatRequestButtonEnabled()

  override fun isRegenerateChatRequestButtonEnabled(): Boolean =
    FeatureFlagsService.getInstance().isRegenerateChatRequestButtonEnabled()

  override fun isLocalModelsEnabled(): Boolean = false
}
