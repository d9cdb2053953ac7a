/*
 * Implements Model with fixed settings and no output, so callers can read a config and collect a
 * generation flow with no provider behind it.
 */
package com.android.tools.idea.studiobot

import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * isMultiModal feeds only the supportedBlobTypes default, giving PNG when true; an explicitly
 * passed blob set overrides it.
 */
open class StubModel(
  private val providerClass: String = "stub",
  private val providerName: String? = null,
  val id: String? = null,
  val legacyId: String? = null,
  val displayName: String? = null,
  isMultiModal: Boolean = false,
  private val supportedBlobTypes: Set<MimeType> = if (isMultiModal) setOf(MimeType.PNG) else emptySet(),
  private val supportsFunctionCalling: Boolean = false,
  private val isThirdParty: Boolean = false,
  var linksSanitized: Boolean = false
) : Model {
  /**
   * Builds a fresh ModelConfig per call, so later changes to linksSanitized appear in later
   * results; both token limits stay 1024.
   */
  override fun config() =
    ModelConfig(
      id,
      legacyId,
      providerClass,
      providerName,
      displayName,
      supportedBlobTypes = supportedBlobTypes,
      inputTokenLimit = 1024,
      outputTokenLimit = 1024,
      isThirdParty = isThirdParty,
      supportsFunctionCalling = supportsFunctionCalling,
      linksSanitized = linksSanitized
    )

  override fun generateContent(
    prompt: Prompt,
    config: GenerationConfig,
  ): Flow<Content> {
    // Completes at once without emitting Content, whatever prompt or config is given.
    return emptyFlow()
  }
}
