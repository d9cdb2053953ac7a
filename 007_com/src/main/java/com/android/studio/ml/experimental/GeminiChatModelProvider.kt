/*
 * Offers the Gemini models as a chat model provider, available only when the bring-your-own-key
 * flag is on and a Gemini API key is stored. Both fetchAvailableModels and model check this gate,
 * returning an empty list and null respectively when it is off. model hands the key to GeminiModel
 * as a lambda, so the key is read when the model asks for it rather than when the model is
 * created.
 */
package com.android.studio.ml.experimental

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.google.gson.JsonParser
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

internal class GeminiChatModelProvider : ChatModelProvider {
  companion object {
    const val NAME = "google-aistudio"
  }

  override val name = NAME

  override suspend fun fetchAvailableModels(): List<ModelConfig> = when {
    isGeminiChatProviderEnabled() -> GeminiModels.entries.map { it.config }
    else -> emptyList()
  }

  override fun model(id: String): Model? {
    if (!isGeminiChatProviderEnabled()) return null
    // Only ids in GeminiModels resolve; an unknown id gives null.
    val model = GeminiModels.entries.firstOrNull() { it.config.id == id } ?: return null
    // A missing key is passed on as an empty string.
    return GeminiModel(model, apiKeyProvider = { GeminiApiKeyService.getInstance().getGeminiApiKey() ?: "" })
  }

  /** The models that the Gemini API lists for [apiKey]; the API's error (e.g. a refused key) is thrown. */
  fun fetchModelsFromBackend(apiKey: String): List<ModelDetails> {
    // The key goes in the query string, and a new HttpClient is built for each call.
    val request = HttpRequest.newBuilder(URI("${GeminiModel.GEMINI_REST_API_V1_BASE_URL}/models?key=$apiKey")).GET().build()
    val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    val json = JsonParser.parseString(response.body()).asJsonObject
    // The body is parsed before the status check, so a non-200 reply uses the API's error message
    // if present, otherwise text such as "HTTP 403".
    if (response.statusCode() != 200) throw IOException(json.getAsJsonObject("error")?.get("message")?.asString ?: "HTTP ${response.statusCode()}")
    // "models/gemini-x" becomes id "gemini-x", and that id is also the display name when
    // displayName is absent.
    return json.getAsJsonArray("models").map { it.asJsonObject }.map { model ->
      val id = model.get("name").asString.removePrefix("models/")
      ModelDetails(model.get("displayName")?.asString ?: id, id)
    }
  }

  private fun isGeminiChatProviderEnabled(): Boolean = with(StudioBotFlags.getInstance()) {
    isBringYourOwnKeyEnabled && GeminiApiKeyService.getInstance().hasGeminiApiKey.value
  }
}
