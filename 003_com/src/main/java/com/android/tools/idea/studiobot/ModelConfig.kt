/*
 * Holds one model's identifiers, provider and display text, accepted blob MIME types, token limits
 * and feature flags. Only providerClass, the two token limits and isThirdParty lack defaults, so
 * every caller must supply them.
 */
package com.android.tools.idea.studiobot

/**
 * As a data class, two configs are equal only when every field matches.
 */
data class ModelConfig(
  val id: String? = null,
  val legacyId: String? = null,
  val providerClass: String,
  val providerName: String? = null,
  val displayName: String? = null,
  val description: String? = null,
  val supportedBlobTypes: Set<MimeType> = setOf(),
  val inputTokenLimit: Int,
  val outputTokenLimit: Int,
  val isThirdParty: Boolean,
  val supportsFunctionCalling: Boolean = false,
  val linksSanitized: Boolean = false,
  val supportedGenerationMethods: List<String> = emptyList(),
  val isFeedbackSupported: Boolean = false,
  val supportsWebSearch: Boolean = false,
  /** The group the model picker lists the model under (e.g. its provider's name). */
  val groupName: String? = null,
)
