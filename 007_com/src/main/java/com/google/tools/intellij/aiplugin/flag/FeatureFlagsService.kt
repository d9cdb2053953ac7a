/*
 * Defines the plugin's feature toggles and reads their current values. The companion object
 * declares each experiment flag as an ExperimentFlag built from a key string, a value and a
 * FlagType. The service's accessors pass one of those flags to
 * ExperimentationFlagsService.getValue. All flag-backed accessors but one look up
 * ExperimentationFlagsService on every call, so each read goes back to that service.
 * isMultiSessionChatEnabled is the exception: it reads its flag at most once per
 * FeatureFlagsService instance.
 */
package com.google.tools.intellij.aiplugin.flag

import com.google.cloud.tools.intellij.experimentation.ExperimentFlag
import com.google.cloud.tools.intellij.experimentation.FlagType
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.google.tools.intellij.aiplugin.transform.customTransformFlag
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlin.LazyThreadSafetyMode

@Service
class FeatureFlagsService {

  companion object {
    /**
     * Resolves this class through the platform service container, so callers share the container's
     * instance rather than constructing their own; the multi-session value cached below therefore
     * lives as long as that instance.
     */
    fun getInstance(): FeatureFlagsService =
      service<FeatureFlagsService>()

    /**
     * The second constructor argument's type matches the FlagType: Boolean literals go with
     * FlagType.BOOLEAN, and Long literals such as 100L go with FlagType.LONG, so the value and the
     * declared type agree.
     */
    val enableFreeTier = ExperimentFlag("GeminiFreeTier__enable_free_tier", true, FlagType.BOOLEAN)

    val enableFreeTierIneligibilityReason =
      ExperimentFlag("GeminiFreeTier__enable_free_tier_ineligbility_reason", false, FlagType.BOOLEAN)

    val enableCitationBlock =
      ExperimentFlag("GcaCitationBlock__enable_citation_block", false, FlagType.BOOLEAN)

    val enableLCAChat =
      ExperimentFlag("Chat__enable_local_codebase_awareness_chat_ij", false, FlagType.BOOLEAN)

    val enableCrescendoAgents =
      ExperimentFlag("Chat__enable_chat_crescendo_agents", false, FlagType.BOOLEAN)


    val enableFolderContextSelection =
      ExperimentFlag("Chat__enable_chat_folder_context_selection", false, FlagType.BOOLEAN)

    val enableRemoteRepositoryContextSelection =
      ExperimentFlag("Chat__enable_chat_rag_remote_repositories_context_selection", false, FlagType.BOOLEAN)

    /**
     * This is a Long flag holding 100L. It shares its name with the accessor
     * folderContextMaxIncludedFiles(), which is declared on the class rather than the companion.
     */
    val folderContextMaxIncludedFiles =
      ExperimentFlag("DuetAiLocalRag__otherfiles_chat_limit", 100L, FlagType.LONG)

    val enableCompose =
      ExperimentFlag("GcaAipluginSwingToCompose__enable_compose", true, FlagType.BOOLEAN)

    val deprecateCodeGenerate = ExperimentFlag("DuetAiGeneration__deprecate_generation", false, FlagType.BOOLEAN)

    val structuredCodeEdits =
      ExperimentFlag("Chat__enable_structured_code_edits", false, FlagType.BOOLEAN)

    val enableCustomPrompt =
      ExperimentFlag("Chat__enable_custom_prompts", false, FlagType.BOOLEAN)

    val enableCustomSlashCommands = ExperimentFlag(
      "DuetAICodeTransform__custom_slash_commands", false, FlagType.BOOLEAN)

    /**
     * Unlike the other flags, this one is read only through the synchronized lazy delegate, so its
     * value is fixed after the first read.
     */
    val enableMultiSessionChat = ExperimentFlag("Chat__enable_sessions", false, FlagType.BOOLEAN)

    val enableChatStopButton = ExperimentFlag("Chat__stop_chat_request_button", false, FlagType.BOOLEAN)

    val customRules = ExperimentFlag("DuetAi__custom_preambles", false, FlagType.BOOLEAN)

    val enableAgenticChat = ExperimentFlag("Chat__enable_agentic_chat_ij", false, FlagType.BOOLEAN)

    val enableIntentAwareM1 = ExperimentFlag("IntentAware__enable_intent_aware_m1", false, FlagType.BOOLEAN)

    val enableMcpServer = ExperimentFlag("Chat__enable_mcp_server_ij", false, FlagType.BOOLEAN)
    /**
     * Works as a pair with debounceAfterFetchingMs: one flag switches the behaviour and the other
     * carries its Long value, exposed by debounceAfterFetchingEnabled() and
     * debounceAfterFetchingMs().
     */
    val enableDebounceAfterFetching =
      ExperimentFlag("DuetAiMendelOverrides__inlineSuggestions_debounced_after_fetching", false, FlagType.BOOLEAN)

    val debounceAfterFetchingMs =
      ExperimentFlag("DuetAiMendelOverrides__inlineSuggestions_debounceMs", 0L, FlagType.LONG)

    val enableUpgradeFromFreeTier = ExperimentFlag("GCAUpgradeToPaid__enable_upgrade_from_free_tier", false, FlagType.BOOLEAN)

    /**
     * Declared as 60000L. getCurrentTierPollingIntervalInMs returns it as a Long, so a value of
     * 60000 means 60 seconds if the caller treats it as milliseconds.
     */
    val currentTierPollingIntervalMs = ExperimentFlag("GCAUpgradeToPaid__current_tier_polling_interval_ms", 60000L, FlagType.LONG)

    val enableEasyOnboarding = ExperimentFlag("GCAUpgradeToPaid__enable_standard_tier_easy_onboarding", false, FlagType.BOOLEAN)

    val enableAdaptiveCompletionCache =
      ExperimentFlag("DuetAiCompletion__codeCompletion_enableAdaptingCacheIj", false, FlagType.BOOLEAN)

    val editChatRequestButton =
      ExperimentFlag("Chat__edit_chat_request_button", false, FlagType.BOOLEAN)

    val deleteChatRequestButton =
      ExperimentFlag("Chat__delete_chat_request_button", false, FlagType.BOOLEAN)

    val regenerateChatRequestButton =
      ExperimentFlag("Chat__regenerate_chat_request_button", false, FlagType.BOOLEAN)

    val enablePrefetchingCompletion =
      ExperimentFlag("DuetAiCompletion__codeCompletion_enablePrefetchingIj", false, FlagType.BOOLEAN)

    val enableChatGemini3Announcement = ExperimentFlag("Chat__enable_gemini3_announcement", false, FlagType.BOOLEAN)
  }

  /** Whether the chat announces the Gemini 3 models (the announcement card, the footer naming the model). */
  val isChatGemini3AnnouncementEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(enableChatGemini3Announcement)

  /**
   * Reads enableFreeTier; no separate onboarding flag exists, so this method follows the free-tier
   * flag.
   */
  fun tierAwareOnboardingEnabled(): Boolean =
    service<ExperimentationFlagsService>().getValue(enableFreeTier)

  fun isGenerationIconInGutterEnabled(): Boolean {
    return false
  }

  fun isCustomTransformEnabled(): Boolean {
    // customTransformFlag comes from the transform package, not from the companion object above,
    // and is read through the same getValue path.
    return service<ExperimentationFlagsService>().getValue(customTransformFlag)
  }

  fun isContextAttachmentEnabled(): Boolean {
    // Context attachment is gated by enableLCAChat, so turning that one flag on or off changes
    // this method's result as well.
    return service<ExperimentationFlagsService>().getValue(enableLCAChat);
  }

  fun isFolderContextSelectionEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(enableFolderContextSelection);
  }

  fun isRemoteRepositoryContextSelectionEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(enableRemoteRepositoryContextSelection);
  }

  fun folderContextMaxIncludedFiles(): Long {
    // toLong makes the result a Long whatever numeric type getValue returns for this LONG flag;
    // the same conversion is used by debounceAfterFetchingMs and
    // getCurrentTierPollingIntervalInMs.
    return service<ExperimentationFlagsService>().getValue(folderContextMaxIncludedFiles).toLong()
  }

  fun crescendoAgentsEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(enableCrescendoAgents)
  }

  fun codeGenerateDeprecated(): Boolean {
    return service<ExperimentationFlagsService>().getValue(deprecateCodeGenerate)
  }

  fun structuredCodeEditsEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(structuredCodeEdits)
  }

  fun customPromptsEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(enableCustomPrompt)
  }

  fun customSlashCommandsEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(enableCustomSlashCommands)
  }

  fun debounceAfterFetchingEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(enableDebounceAfterFetching)
  }

  fun debounceAfterFetchingMs(): Long {
    return service<ExperimentationFlagsService>().getValue(debounceAfterFetchingMs).toLong()
  }

  fun isAdaptiveCompletionCacheEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(enableAdaptiveCompletionCache)
  }

  fun isPrefetchingCompletionEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(enablePrefetchingCompletion)
  }

  fun isAdminCitationBlocked(): Boolean {
    // Returns enableCitationBlock unchanged; true from the flag means citation blocking is on.
    return service<ExperimentationFlagsService>().getValue(enableCitationBlock)
  }

  fun freeTierIneligibilityReasonEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(enableFreeTierIneligibilityReason)
  }

  fun chatStopButtonEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(enableChatStopButton)
  }

  // Read once per service instance and cached afterwards
  private val _isMultiSessionChatEnabledDelegate =
    lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
      // SYNCHRONIZED mode means that if several threads make the first read at the same time, the
      // lookup runs only once and every thread sees that same Boolean.
      service<ExperimentationFlagsService>().getValue(enableMultiSessionChat)
    }

  /**
   * Delegating with by means that callers read a plain Boolean property, while the first access
   * triggers the lazy lookup above.
   */
  val isMultiSessionChatEnabled by _isMultiSessionChatEnabledDelegate

  fun isCustomRulesEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(customRules)
  }

  fun isAgenticChatEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(enableAgenticChat)
  }

  fun isMcpServerEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(enableMcpServer)
  }

  fun isUpgradeFromFreeTierEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(enableUpgradeFromFreeTier)
  }

  fun getCurrentTierPollingIntervalInMs(): Long {
    // Calls getValue again on each invocation, so a caller that re-reads this between polls gets
    // the flag's current value.
    return service<ExperimentationFlagsService>().getValue(currentTierPollingIntervalMs).toLong()
  }

  fun isEasyOnboardingEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(enableEasyOnboarding)
  }

  fun isEditChatRequestButtonEnabled(): Boolean {
    // The edit, delete and regenerate request-button flags are separate, so each button's method
    // can be true while the others are false.
    return service<ExperimentationFlagsService>().getValue(editChatRequestButton)
  }

  fun isDeleteChatRequestButtonEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(deleteChatRequestButton)
  }

  fun isRegenerateChatRequestButtonEnabled(): Boolean {
    return service<ExperimentationFlagsService>().getValue(regenerateChatRequestButton)
  }
}
