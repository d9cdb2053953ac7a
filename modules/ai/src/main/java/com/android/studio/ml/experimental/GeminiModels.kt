package com.android.studio.ml.experimental

import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.android.tools.idea.studiobot.ModelConfig

/** The Gemini API's models the assistant names, by their API [id], with the configuration a model picker shows. */
enum class GeminiModels(val id: String, displayName: String, inputTokenLimit: Int, outputTokenLimit: Int) {
  GEMINI_2_5_PRO("gemini-2.5-pro", "Gemini 2.5 Pro", 1_048_576, 65_536),
  GEMINI_2_5_FLASH("gemini-2.5-flash", "Gemini 2.5 Flash", 1_048_576, 65_536),
  GEMINI_2_5_FLASH_LITE("gemini-2.5-flash-lite", "Gemini 2.5 Flash Lite", 1_048_576, 65_536),
  GEMINI_2_5_FLASH_IMAGE("gemini-2.5-flash-image", "Gemini 2.5 Flash Image", 32_768, 32_768),
  GEMINI_3_PRO_IMAGE_PREVIEW("gemini-3-pro-image-preview", "Gemini 3 Pro Image (preview)", 65_536, 32_768),
  GEMINI_1_5_PRO_LONG_CONTEXT("gemini-1.5-pro", "Gemini 1.5 Pro (long context)", 2_097_152, 8_192),
  GEMINI_1_5_FLASH("gemini-1.5-flash", "Gemini 1.5 Flash", 1_048_576, 8_192);

  val config: ModelConfig =
    ModelConfig(
      id = id,
      providerClass = GeminiModel::class.java.name,
      providerName = "Gemini API",
      displayName = displayName,
      inputTokenLimit = inputTokenLimit,
      outputTokenLimit = outputTokenLimit,
      isThirdParty = false,
      supportsFunctionCalling = true,
      supportsWebSearch = true,
    )
}

/** The row of the model providers page for a model of this configuration. */
fun ModelConfig.toModelDetails(enabled: Boolean): ModelDetails = ModelDetails(displayName ?: id.orEmpty(), id.orEmpty(), enabled)
