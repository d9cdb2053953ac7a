/*
 * Declares the application-wide contract for a stored Gemini API key: an observable flag telling
 * whether one is set, a getter meant for background threads, and a setter.
 */
package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.service
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlinx.coroutines.flow.StateFlow

interface GeminiApiKeyService {
  val hasGeminiApiKey: StateFlow<Boolean>

  @RequiresBackgroundThread fun getGeminiApiKey(): String?

  fun setGeminiApiKey(apiKey: String)

  companion object {
    val instance
      get() = service<GeminiApiKeyService>()

    /** The same service, for callers that ask for it by call. */
    @JvmName("instanceOf")
    fun getInstance(): GeminiApiKeyService = instance
  }
}
