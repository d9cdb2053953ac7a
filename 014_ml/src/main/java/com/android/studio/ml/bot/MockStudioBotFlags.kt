package com.android.studio.ml.bot

import org.jetbrains.annotations.TestOnly

/**
 * Annotated TestOnly; every field starts null except isCommitMessageSuggestionEnabled, which
 * starts at true.
 */
@TestOnly
class MockStudioBotFlags : StudioBotFlags {
  /**
   * Null means unset: assigning true or false makes areTransformsEnabled() return that value,
   * while leaving it null makes that call throw.
   */
  var areTransformsEnabled: Boolean? = null
  var isCustomTransformEnabled: Boolean? = null
  var isTransformHistoryEnabled: Boolean? = null
  private var showTransformHistoryForwardBack: Boolean? = null
  var isEditorActionContextEnabled: Boolean? = null
  private var areExperimentalSlashActionsEnabled: Boolean? = null
  private var isComposeToolWindowUiEnabled: Boolean? = null
  private var isDependencySuggestionEnabled: Boolean? = null
  /**
   * Per-hour rate values returned by the matching overrides; for example, completionsPerHour = 5
   * makes completionsPerHour() return 5, and null makes it throw.
   */
  var completionsPerHour: Int? = null
  var conversationsPerHour: Int? = null
  var generationsPerHour: Int? = null
  private var generationCandidateCount: Int? = null
  private var generationModelContextSizeTokens: Int? = null
  private var isAttachmentSupportEnabled: Boolean? = null
  var isHallucinationDetectorEnabled: Boolean? = null
  var isTestScenarioGenerationEnabled: Boolean? = null
  var useCurrentFileContext: Boolean? = null
  var useOpenFilesContext: Boolean? = null
  var isProjectFactsContextEnabled: Boolean? = null
  /**
   * Starts at true, so isCommitMessageSuggestionEnabled() returns true without any setup.
   */
  private var isCommitMessageSuggestionEnabled: Boolean? = true
  var isPromptLibraryEnabled: Boolean? = null

  /**
   * The elvis operator returns a set value as is and throws on null; the overrides below follow
   * the same pattern.
   */
  override fun areTransformsEnabled() = areTransformsEnabled ?: throw RuntimeException()

  override fun isCustomTransformEnabled() = isCustomTransformEnabled ?: throw RuntimeException()

  override fun isTransformHistoryEnabled() = isTransformHistoryEnabled ?: throw RuntimeException()

  override fun showTransformHistoryForwardBack() =
    showTransformHistoryForwardBack ?: throw RuntimeException()

  override fun isEditorActionContextEnabled() =
    isEditorActionContextEnabled ?: throw RuntimeException()

  override fun areExperimentalSlashActionsEnabled() =
    areExperimentalSlashActionsEnabled ?: throw RuntimeException()

  override fun isComposeToolWindowUiEnabled() =
    isComposeToolWindowUiEnabled ?: throw RuntimeException()

  override fun isDependencySuggestionEnabled() =
    isDependencySuggestionEnabled ?: throw RuntimeException()

  override fun completionsPerHour() = completionsPerHour ?: throw RuntimeException()

  override fun conversationsPerHour() = conversationsPerHour ?: throw RuntimeException()

  override fun generationsPerHour() = generationsPerHour ?: throw RuntimeException()

  override fun generationCandidateCount() = generationCandidateCount ?: throw RuntimeException()

  override fun generationModelContextSizeTokens() =
    generationModelContextSizeTokens ?: throw RuntimeException()

  override fun isAttachmentSupportEnabled() =
    isAttachmentSupportEnabled ?: throw RuntimeException()

  override fun isHallucinationDetectorEnabled() =
    isHallucinationDetectorEnabled ?: throw RuntimeException()

  override fun isTestScenarioGenerationEnabled() =
    isTestScenarioGenerationEnabled ?: throw RuntimeException()

  override fun useCurrentFileContext() = useCurrentFileContext ?: throw RuntimeException()

  override fun useOpenFilesContext() = useOpenFilesContext ?: throw RuntimeException()

  /**
   * Has no backing field, so this override throws on every call.
   */
  override fun isCompilerErrorContextEnabled(): Boolean = throw RuntimeException()

  override fun isProjectFactsContextEnabled() = isProjectFactsContextEnabled ?: throw RuntimeException()

  override fun isCommitMessageSuggestionEnabled() =
    isCommitMessageSuggestionEnabled ?: throw RuntimeException()

  override fun isPromptLibraryEnabled(): Boolean {
    return isPromptLibraryEnabled ?: throw RuntimeException()
  }
}
