/*
 * Exposes experiment-controlled feature switches and numeric tuning values for the plugin through
 * one service class. Most accessors look up ExperimentationFlagsService through the platform
 * service locator on every call and ask it for the value of one ExperimentFlag, so each read
 * reflects whatever that service currently reports rather than a value stored here. The flags live
 * in the companion object as key, default and FlagType triples: Boolean flags use FlagType.BOOLEAN
 * and Long flags use FlagType.LONG. Two properties return a constant false without consulting any
 * flag. Other code reaches the shared instance through the companion's instance property.
 */
package com.google.tools.intellij.aiplugin.flag

import com.google.cloud.tools.intellij.experimentation.ExperimentFlag
import com.google.cloud.tools.intellij.experimentation.FlagType
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.google.tools.intellij.aiplugin.transform.customTransformFlag
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service
class FeatureFlagsService {
  /**
   * Reads enableFreeTier, which defaults to true, so this returns true unless the experimentation
   * service reports the flag as off.
   */
  fun tierAwareOnboardingEnabled(): Boolean =
    service<ExperimentationFlagsService>().getValue(enableFreeTier)

  /**
   * Hard-coded to false; no flag is read, so nothing in the experimentation service can turn this
   * on.
   */
  val isGenerationIconInGutterEnabled: Boolean
    get() {
      return false
    }

  /**
   * customTransformFlag is imported from the transform package rather than defined in the
   * companion below, so its key and default are set there.
   */
  val isCustomTransformEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(customTransformFlag)

  val isContextAttachmentEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(enableLCAChat)

  val isFolderContextSelectionEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(enableFolderContextSelection)

  val isRemoteRepositoryContextSelectionEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(enableRemoteRepositoryContextSelection)

  /**
   * Returns a Long, not a Boolean; with no override the flag's default gives 100.
   */
  fun folderContextMaxIncludedFiles(): Long =
    service<ExperimentationFlagsService>().getValue(folderContextMaxIncludedFiles)

  fun crescendoAgentsEnabled(): Boolean =
    service<ExperimentationFlagsService>().getValue(enableCrescendoAgents)

  fun codeGenerateDeprecated(): Boolean =
    service<ExperimentationFlagsService>().getValue(deprecateCodeGenerate)

  fun structuredCodeEditsEnabled(): Boolean =
    service<ExperimentationFlagsService>().getValue(structuredCodeEdits)

  fun customPromptsEnabled(): Boolean =
    service<ExperimentationFlagsService>().getValue(enableCustomPrompt)

  fun customSlashCommandsEnabled(): Boolean =
    service<ExperimentationFlagsService>().getValue(enableCustomSlashCommands)

  /**
   * Pairs with debounceAfterFetchingMs() below: one flag switches the behaviour and the other
   * supplies the delay.
   */
  fun debounceAfterFetchingEnabled(): Boolean =
    service<ExperimentationFlagsService>().getValue(enableDebounceAfterFetching)

  /**
   * With no override this returns 0 ms, the default of debounceAfterFetchingMs.
   */
  fun debounceAfterFetchingMs(): Long =
    service<ExperimentationFlagsService>().getValue(debounceAfterFetchingMs)

  val isAdaptiveCompletionCacheEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(enableAdaptiveCompletionCache)

  val isPrefetchingCompletionEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(enablePrefetchingCompletion)

  /**
   * True when enableCitationBlock is on; the flag defaults to false, so this is false unless
   * overridden.
   */
  val isAdminCitationBlocked: Boolean
    get() = service<ExperimentationFlagsService>().getValue(enableCitationBlock)

  fun freeTierIneligibilityReasonEnabled(): Boolean =
    service<ExperimentationFlagsService>().getValue(enableFreeTierIneligibilityReason)

  fun chatStopButtonEnabled(): Boolean =
    service<ExperimentationFlagsService>().getValue(enableChatStopButton)

  /**
   * Backed by a flag that defaults to true, unlike most flags here.
   */
  fun deleteResponseAfterStop(): Boolean =
    service<ExperimentationFlagsService>().getValue(deleteResponseAfterStop)

  val isMultiSessionChatEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(enableMultiSessionChat)

  val isCustomRulesEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(customRules)

  val isAgenticChatEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(enableAgenticChat)

  val isMcpServerEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(enableMcpServer)

  val isUpgradeFromFreeTierEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(enableUpgradeFromFreeTier)

  /**
   * Value in milliseconds; the default is 60 * 1000 = 60000, one minute, unless the
   * experimentation service supplies another.
   */
  val currentTierPollingIntervalInMs: Long
    get() = service<ExperimentationFlagsService>().getValue(currentTierPollingIntervalMs)

  val isEasyOnboardingEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(enableEasyOnboarding)

  val isEditChatRequestButtonEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(editChatRequestButton)

  val isDeleteChatRequestButtonEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(deleteChatRequestButton)

  val isRegenerateChatRequestButtonEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(regenerateChatRequestButton)

  val isTerminalSelectionEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(enableTerminalSelection)

  /**
   * Constant false; unlike its neighbours it reads no flag.
   */
  val isBinaryContentInRequestEnabled: Boolean
    get() = false

  /**
   * Flag definitions are read-only vals created once with the class, so every accessor call passes
   * the same ExperimentFlag object.
   */
  companion object {
    /**
     * Resolves through service<>() on each access, so callers get the platform-managed instance
     * and never construct the class themselves.
     */
    val instance: FeatureFlagsService
      get() = service<FeatureFlagsService>()

    /**
     * Default is true, so free-tier behaviour counts as enabled when the experimentation service
     * has no value for this key.
     */
    val enableFreeTier: ExperimentFlag<Boolean> = ExperimentFlag("GeminiFreeTier__enable_free_tier", default = true, FlagType.BOOLEAN)
    val enableFreeTierIneligibilityReason:
    ExperimentFlag<Boolean> = ExperimentFlag("GeminiFreeTier__enable_free_tier_ineligbility_reason", default = false, FlagType.BOOLEAN)
    val enableCitationBlock:
      ExperimentFlag<Boolean> = ExperimentFlag("GcaCitationBlock__enable_citation_block", default = false, FlagType.BOOLEAN)
    val enableLCAChat: ExperimentFlag<Boolean> = ExperimentFlag("Chat__enable_local_codebase_awareness_chat_ij", default = false, FlagType.BOOLEAN)
    val enableCrescendoAgents: ExperimentFlag<Boolean> = ExperimentFlag("Chat__enable_chat_crescendo_agents", default = false, FlagType.BOOLEAN)
    val enableFolderContextSelection: ExperimentFlag<Boolean>
      = ExperimentFlag("Chat__enable_chat_folder_context_selection", default = false, FlagType.BOOLEAN)
    val enableRemoteRepositoryContextSelection: ExperimentFlag<Boolean>
      = ExperimentFlag("Chat__enable_chat_rag_remote_repositories_context_selection", default = false, FlagType.BOOLEAN)
    /**
     * Declared as ExperimentFlag<Long> with FlagType.LONG so it matches the Long return type of
     * folderContextMaxIncludedFiles(); the literal 100 becomes the Long default.
     */
    val folderContextMaxIncludedFiles: ExperimentFlag<Long>
      = ExperimentFlag("DuetAiLocalRag__otherfiles_chat_limit", default = 100, FlagType.LONG)
    val enableCompose: ExperimentFlag<Boolean> = ExperimentFlag("GcaAipluginSwingToCompose__enable_compose", default = true, FlagType.BOOLEAN)
    val deprecateCodeGenerate: ExperimentFlag<Boolean> = ExperimentFlag("DuetAiGeneration__deprecate_generation", default = false, FlagType.BOOLEAN)
    val structuredCodeEdits: ExperimentFlag<Boolean> = ExperimentFlag("Chat__enable_structured_code_edits", default = false, FlagType.BOOLEAN)
    val enableCustomPrompt: ExperimentFlag<Boolean> = ExperimentFlag("Chat__enable_custom_prompts", default = false, FlagType.BOOLEAN)
    val enableCustomSlashCommands: ExperimentFlag<Boolean> = ExperimentFlag("DuetAICodeTransform__custom_slash_commands", default = false, FlagType.BOOLEAN)
    val enableMultiSessionChat: ExperimentFlag<Boolean> = ExperimentFlag("Chat__enable_sessions", default = false, FlagType.BOOLEAN)
    /**
     * Defaults to true, so chatStopButtonEnabled() returns true unless the flag is overridden.
     */
    val enableChatStopButton: ExperimentFlag<Boolean> = ExperimentFlag("Chat__stop_chat_request_button", default = true, FlagType.BOOLEAN)
    /**
     * Also defaults to true; read by deleteResponseAfterStop(), which shares this field's name.
     */
    val deleteResponseAfterStop: ExperimentFlag<Boolean> = ExperimentFlag("Chat__delete_response_after_stop", default = true, FlagType.BOOLEAN)
    val customRules: ExperimentFlag<Boolean> = ExperimentFlag("DuetAi__custom_preambles", default = false, FlagType.BOOLEAN)
    val enableAgenticChat: ExperimentFlag<Boolean> = ExperimentFlag("Chat__enable_agentic_chat_ij", default = false, FlagType.BOOLEAN)
    val enableIntentAwareM1: ExperimentFlag<Boolean> = ExperimentFlag("IntentAware__enable_intent_aware_m1", default = false, FlagType.BOOLEAN)
    val enableMcpServer: ExperimentFlag<Boolean> = ExperimentFlag("Chat__enable_mcp_server_ij", default = false, FlagType.BOOLEAN)
    /**
     * Shares the DuetAiMendelOverrides__inlineSuggestions prefix with debounceAfterFetchingMs
     * below; the two are read by separate accessors.
     */
    val enableDebounceAfterFetching: ExperimentFlag<Boolean>
      = ExperimentFlag("DuetAiMendelOverrides__inlineSuggestions_debounced_after_fetching", default = false, FlagType.BOOLEAN)
    /**
     * Default 0 means no delay value is set unless the experimentation service supplies one.
     */
    val debounceAfterFetchingMs: ExperimentFlag<Long>
      = ExperimentFlag("DuetAiMendelOverrides__inlineSuggestions_debounceMs", default = 0, FlagType.LONG)
    val enableUpgradeFromFreeTier: ExperimentFlag<Boolean>
      = ExperimentFlag("GCAUpgradeToPaid__enable_upgrade_from_free_tier", default = false, FlagType.BOOLEAN)
    /**
     * Default is 60 * 1000 = 60000 ms; currentTierPollingIntervalInMs returns it as a Long.
     */
    val currentTierPollingIntervalMs: ExperimentFlag<Long>
      = ExperimentFlag("GCAUpgradeToPaid__current_tier_polling_interval_ms", default = 60 * 1000, FlagType.LONG)
    val enableEasyOnboarding: ExperimentFlag<Boolean>
      = ExperimentFlag("GCAUpgradeToPaid__enable_standard_tier_easy_onboarding", default = false, FlagType.BOOLEAN)
    /**
     * Read by isAdaptiveCompletionCacheEnabled; defaults to false like most Boolean flags here.
     */
    val enableAdaptiveCompletionCache: ExperimentFlag<Boolean>
      = ExperimentFlag("DuetAiCompletion__codeCompletion_enableAdaptingCacheIj", default = false, FlagType.BOOLEAN)
    /**
     * The edit, delete and regenerate request-button flags are three separate keys, each
     * defaulting to false, so each button is switched on its own.
     */
    val editChatRequestButton: ExperimentFlag<Boolean> = ExperimentFlag("Chat__edit_chat_request_button", default = false, FlagType.BOOLEAN)
    val deleteChatRequestButton: ExperimentFlag<Boolean> = ExperimentFlag("Chat__delete_chat_request_button", default = false, FlagType.BOOLEAN)
    val regenerateChatRequestButton: ExperimentFlag<Boolean> = ExperimentFlag("Chat__regenerate_chat_request_button", default = false, FlagType.BOOLEAN)
    val enablePrefetchingCompletion: ExperimentFlag<Boolean>
      = ExperimentFlag("DuetAiCompletion__codeCompletion_enablePrefetchingIj", default = false, FlagType.BOOLEAN)
    /**
     * Read by isTerminalSelectionEnabled; false unless the experimentation service reports
     * otherwise.
     */
    val enableTerminalSelection: ExperimentFlag<Boolean>
      = ExperimentFlag("Chat__enable_terminal_selection", default = false, FlagType.BOOLEAN)
  }
}
