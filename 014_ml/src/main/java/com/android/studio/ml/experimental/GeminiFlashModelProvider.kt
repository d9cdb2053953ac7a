/*
 * Supplies the Gemini 1.5 Flash model to the shared provider base; the model is built once, when
 * the provider is constructed.
 */
package com.android.studio.ml.experimental

import com.intellij.openapi.diagnostic.Logger
import java.io.IOException

/**
 * Use the Gemini 1.5 flash model
 */
class GeminiFlashModelProvider : GeminiModelProvider() {
  override val id: String
    get() = "com.android.studio.ml.experimental.GeminiFlashModel"
  override val backingModel: GeminiModel? =
    try {
      GeminiModel.geminiModel(GeminiModels.GEMINI_1_5_FLASH)
    }
    catch (e: IOException) {
      Logger.getInstance(GeminiFlashModelProvider::class.java).info("Cannot instantiate Gemini 1.5 Flash model without a Gemini api key: ${e.message}")
      null
    }
}
