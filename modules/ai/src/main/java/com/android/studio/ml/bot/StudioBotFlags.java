// The assistant's feature flags. Written in Java so that callers may read each flag as a property
// (`flags.isAgentModeEnabled`) or call it (`flags.isAgentModeEnabled()`), and reach the instance as
// `StudioBotFlags.instance`, `StudioBotFlags.Companion.instance` or `StudioBotFlags.getInstance()`.
// The values here are the defaults; an application service registered for this interface
// (AndroidStudioGeminiFlags, AiPluginCoreFlags) answers instead when there is one.
package com.android.studio.ml.bot;

import com.intellij.openapi.application.ApplicationManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public interface StudioBotFlags {
  /** Reads every flag from the current instance, so a service registered later is still seen. */
  StudioBotFlags instance = (StudioBotFlags) Proxy.newProxyInstance(
    StudioBotFlags.class.getClassLoader(), new Class<?>[] {StudioBotFlags.class}, (proxy, method, args) -> {
      try {
        return method.invoke(getInstance(), args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    });

  StudioBotFlags current = instance;

  /** The extension point a flags implementation may be registered under (programs outside the IDE declare it). */
  com.intellij.openapi.extensions.ExtensionPointName<StudioBotFlags> EP_NAME =
    new com.intellij.openapi.extensions.ExtensionPointName<>("com.android.studio.ml.studioBotFlags");

  static StudioBotFlags getInstance() {
    StudioBotFlags registered = ApplicationManager.getApplication() == null ? null
      : ApplicationManager.getApplication().getService(StudioBotFlags.class);
    return registered != null ? registered : Companion.DEFAULTS;
  }

  default boolean allowTransformsWithCitations() { return true; }
  default boolean alwaysShareContext() { return false; }
  default boolean areBuildConfigFilesInAskGeminiContextIncluded() { return false; }
  default boolean areExperimentalSlashActionsEnabled() { return false; }
  default boolean areExternalModelsEnabled() { return true; }
  default boolean areFlexibleTransformSuggestionsEnabled() { return false; }
  default boolean areTransformsEnabled() { return false; }
  default long debounceAfterFetchingMs() { return 0L; }
  default long folderContextMaxIncludedFiles() { return 0L; }
  default boolean isAcceptChangesActionEnabled() { return false; }
  default boolean isAdvertiserEnabled() { return false; }
  /** The agent changes drawer (no flags implementation sets it; -Dstudio.flags.gemini.agent.changes.drawer=true turns it on). */
  default boolean isAgentChangesDrawerEnabled() { return Boolean.getBoolean("studio.flags.gemini.agent.changes.drawer"); }
  default boolean deleteResponseAfterStop() { return false; }
  /** Whether inserting an answer's code offers to add the dependencies it needs to the project. */
  default boolean isDependencySuggestionEnabled() { return false; }
  default boolean isAgentCriticEnabled() { return false; }
  default boolean isAgentCriticViaMainPassesEnabled() { return false; }
  default boolean isAgentModeEnabled() { return false; }
  default boolean isAgentNotificationsEnabled() { return false; }
  default boolean isApplyChangesActionEnabled() { return false; }
  default boolean isAskUserToolEnabled() { return false; }
  default boolean isAttachmentSupportEnabled() { return false; }
  default boolean isAutoScrollButtonEnabled() { return true; }
  default boolean isBringYourOwnKeyEnabled() { return false; }
  default boolean isChangeReviewAgentEnabled() { return false; }
  default boolean isCommitMessageSuggestionEnabled() { return false; }
  default boolean isCommitMessageSuggestionOverrideEnabled() { return false; }
  default boolean isCompilerErrorContextEnabled() { return false; }
  default boolean isComposeGenerateSampleDataEnabled() { return false; }
  default boolean isComposePreviewGenerateAllPreviewsForFileEnabled() { return false; }
  default boolean isComposePreviewGeneratePreviewEnabled() { return false; }
  /** The chat is the Compose tool window (not built here: no timeline to wait for). */
  default boolean isComposeToolWindowUiEnabled() { return false; }
  default boolean isContextAttachmentEnabled() { return false; }
  default boolean isContextCompressionEnabled() { return false; }
  default boolean isDebounceAfterFetchingEnabled() { return false; }
  default boolean isDeleteChatRequestButtonEnabled() { return true; }
  default boolean isEditChatRequestButtonEnabled() { return true; }
  default boolean isEditorActionContextEnabled() { return false; }
  default boolean isEditorActionSourceCitationsEnabled() { return false; }
  default boolean isFindDeclarationToolEnabled() { return false; }
  default boolean isFixWithGeminiEditorActionEnabled() { return false; }
  default boolean isFolderContextSelectionEnabled() { return false; }
  /** Whether the user's tier (its name and upgrade path) shows in the chat (no flags implementation sets it; -Dstudio.flags.studiobot.g1.integration=true turns it on). */
  default boolean isG1IntegrationEnabled() { return Boolean.getBoolean("studio.flags.studiobot.g1.integration"); }
  default boolean isLocalModelsEnabled() { return true; }
  default boolean isMcpHostEnabled() { return false; }
  default boolean isMultiFileTransformOutputEnabled() { return false; }
  default boolean isMultiSessionChatEnabled() { return true; }
  default boolean isNewProjectAgentEnabled() { return false; }
  /** The new-project agent's plan shown in the chat (-Dstudio.flags.studiobot.npa.ui.plan=true turns it on). */
  default boolean isNewProjectAgentUiPlanEnabled() { return Boolean.getBoolean("studio.flags.studiobot.npa.ui.plan"); }
  default boolean isNextPredictionDebugSettingsEnabled() { return false; }
  default boolean isNextPredictionEnabled() { return false; }
  /** The agent asks before its tools touch files, URLs or the shell (PermissionSettings decides what is asked). */
  default boolean isPermissionModelEnabled() { return true; }
  default boolean isPlanToolEnabled() { return false; }
  default boolean isPlanningModeEnabled() { return false; }
  default boolean isProjectFactsContextEnabled() { return false; }
  default boolean isPromptLibraryChatLookupEnabled() { return false; }
  default boolean isPromptLibraryEnabled() { return false; }
  default boolean isPromptLibraryRulesEnabled() { return false; }
  default boolean isQueryStateInTimelineEnabled(boolean isAgentMode) { return true; }
  default boolean isQuickEditEnabled() { return false; }
  default boolean isReadOutlineToolEnabled() { return false; }
  default boolean isReadUrlToolEnabled() { return false; }
  default boolean isRegenerateChatRequestButtonEnabled() { return true; }
  default boolean isRemoteCitationsReplaceLinksEnabled() { return false; }
  default boolean isRemoteModelsEnabled() { return true; }
  default boolean isRemoveRedundantToolCalls() { return false; }
  default boolean isRenameActionEnabled() { return false; }
  default boolean isReplaceTextToolEnabled() { return true; }
  default boolean isRethinkVariableNamesActionEnabled() { return false; }
  /** The agent may run shell commands (each asked for under the permission model, with its terminal in the chat). */
  default boolean isRunShellCommandEnabled() { return true; }
  default boolean isShowShimmeringPlaceholder() { return false; }
  default boolean isSkillsEnabled() { return false; }
  default boolean isSlashCommandEnabled() { return true; }
  default boolean isStopButtonEnabled() { return true; }
  default boolean isSuggestionSmartGroupingEnabled() { return false; }
  default boolean isSymbolLinkificationEnabled() { return false; }
  default boolean isTerminalSelectionEnabled() { return false; }
  default boolean isTestScenarioGenerationEnabled() { return false; }
  default boolean isTimelineInDebugMode() { return false; }
  /** The chat shows the plan's ongoing step around the answer (-Dstudio.flags.studiobot.tldr.mode=true turns it on). */
  default boolean isTlDrModeEnabled() { return Boolean.getBoolean("studio.flags.studiobot.tldr.mode"); }
  default boolean isTrajectoryUiEnabledInEditorTabs() { return false; }
  default boolean isTransformHistoryEnabled() { return false; }
  default boolean isTransformSessionDiffEditorViewerEnabled() { return false; }
  default boolean isVerboseBackendTracingEnabled() { return false; }
  /** The agent's web_search tool, for models that search the web (-Dstudio.flags.studiobot.web.search.tool=true turns it on). */
  default boolean isWebSearchToolEnabled() { return Boolean.getBoolean("studio.flags.studiobot.web.search.tool"); }
  default boolean showTransformHistoryForwardBack() { return false; }
  default Companion.DasherAccountSupportMode supportGiasDasherAccounts() { return Companion.DasherAccountSupportMode.Never; }
  default boolean supportGiasEnterprise() { return false; }
  default boolean useAgentMdContext() { return false; }
  default boolean useAgentsMdContext() { return true; }
  default boolean useCurrentFileContext() { return true; }
  default boolean usePromptLibraryBuiltInPrompts() { return false; }
  default boolean useRecentFilesContext() { return false; }
  /** How many requests of each kind AidaModelProvider's rate limiters let through per hour. */
  default int completionsPerHour() { return 1000; }
  default int conversationsPerHour() { return 300; }
  default int generationsPerHour() { return 300; }
  /** How many candidate answers a transform asks the model for. */
  default int generationCandidateCount() { return 1; }
  default boolean isCustomTransformEnabled() { return false; }
  default int generationModelContextSizeTokens() { return 32000; }
  default boolean isHallucinationDetectorEnabled() { return false; }
  default boolean useOpenFilesContext() { return true; }
  default boolean verifyUserTierInAidaRpcs() { return true; }

  final class Companion {
    public static final StudioBotFlags instance = StudioBotFlags.instance;

    static final StudioBotFlags DEFAULTS = new StudioBotFlags() {};

    private Companion() {}

    public static StudioBotFlags getInstance() { return StudioBotFlags.getInstance(); }

    /** Whether accounts of an unlicensed Workspace domain may use the assistant. */
    public enum DasherAccountSupportMode { Never, Auto, Always }
  }
}
