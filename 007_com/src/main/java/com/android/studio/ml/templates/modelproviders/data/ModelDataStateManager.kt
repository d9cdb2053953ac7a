/*
 * Persists the model-provider list as a JSON array in the IDE config folder and reads it back into
 * ProviderDetails. saveState writes each provider's description, type and models, plus either url,
 * apiKey and apiKeyHeader or a port. getPersistedState rebuilds the same shapes and returns
 * built-in samples until a file exists. lastUpdatedTimestamp is never written, so loaded providers
 * come back with -1.
 */
package com.android.studio.ml.templates.modelproviders.data

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

object ModelDataStateManager {
  /** The providers are kept in the settings folder, in `options/modelProviders.json`. */
  private val stateFile: Path
    get() = Path.of(PathManager.getConfigPath(), "options", "modelProviders.json")

  fun saveState(providerDetails: List<ProviderDetails>) {
    val json = JsonArray()
    providerDetails.forEach { details ->
      json.add(JsonObject().apply {
        addProperty("description", details.description)
        addProperty("providerType", details.providerType.name)
        add("models", JsonArray().apply {
          details.modelList.forEach { model ->
            add(JsonObject().apply {
              addProperty("name", model.name)
              addProperty("identifier", model.identifier)
              addProperty("enabled", model.enabled)
            })
          }
        })
        // Only the two ProviderData kinds add fields. Null or any other ProviderSettings writes
        // none and reads back as null providerData.
        when (val data = details.providerData) {
          is ProviderData.RemoteProviderData -> {
            addProperty("url", data.url)
            addProperty("apiKey", data.apiKey)
            addProperty("apiKeyHeader", data.apiKeyHeader)
          }
          is ProviderData.LocalProviderData -> addProperty("port", data.port)
          else -> {}
        }
      })
    }
    // Creates the options folder on first save so the write cannot fail for lack of it; an
    // existing file is replaced.
    Files.createDirectories(stateFile.parent)
    Files.writeString(stateFile, Gson().toJson(json))
    // The file holds the providers' API keys: only its owner may read it.
    stateFile.toFile().run { setReadable(false, false); setReadable(true, true) }
  }

  /** The saved providers; before anything is saved, the samples below. */
  fun getPersistedState(): List<ProviderDetails> {
    if (!Files.exists(stateFile)) return sampleState()
    return JsonParser.parseString(Files.readString(stateFile)).asJsonArray.map { element ->
      val json = element.asJsonObject
      // A missing top-level key reads as an empty string, so a missing providerType gives "" and
      // ProviderType.valueOf throws.
      fun text(name: String) = json.get(name)?.asString.orEmpty()
      ProviderDetails(
        description = text("description"),
        providerType = ProviderType.valueOf(text("providerType")),
        modelList = json.getAsJsonArray("models").map {
          val model = it.asJsonObject
          // Each model entry must carry name, identifier and enabled; unlike text(), a missing key
          // here makes the read fail.
          ModelDetails(model.get("name").asString, model.get("identifier").asString, model.get("enabled").asBoolean)
        },
        providerData = when {
          // The data kind is chosen by which key is present, not by providerType. Port is tested
          // first, so an entry with both keys loads as local.
          json.has("port") -> ProviderData.LocalProviderData(text("port"))
          json.has("url") -> ProviderData.RemoteProviderData(text("url"), text("apiKey"), text("apiKeyHeader"))
          else -> null
        },
      )
    }
  }

  /**
   * A fresh list is built on each call while no state file exists: one Gemini, one local (port
   * 8080) and one remote provider, with two models each, all enabled by default.
   */
  private fun sampleState(): List<ProviderDetails> {
    return mutableListOf<ProviderDetails>(
        ProviderDetails(
          description = "Gemini",
          providerType = ProviderType.GEMINI,
          modelList =
            listOf(
              ModelDetails(name = "Gemini Model 1", identifier = "gemini-model-1-pro"),
              ModelDetails(name = "Gemini Model 2", identifier = "gemini-model-2-pro"),
            ),
          providerData =
            ProviderData.RemoteProviderData(
              url = "https://gemini.google.com/",
              apiKey = "Some random key",
            ),
        ),
        ProviderDetails(
          description = "Some local provider",
          providerType = ProviderType.LOCAL,
          modelList =
            listOf(
              ModelDetails(name = "Local Model 1", identifier = "local-model-1-pro"),
              ModelDetails(name = "Local Model 2", identifier = "local-model-2-pro"),
            ),
          providerData = ProviderData.LocalProviderData(port = "8080"),
        ),
        ProviderDetails(
          description = "Some remote provider",
          providerType = ProviderType.REMOTE,
          modelList =
            listOf(
              ModelDetails(name = "Remote Model 1", identifier = "remote-model-1-pro"),
              ModelDetails(name = "Remote Model 2", identifier = "remote-model-2-pro"),
            ),
          providerData =
            ProviderData.RemoteProviderData(
              url = "https://api.provider.com/v1/models",
              apiKey = "Some random key",
              apiKeyHeader = "Some random header",
            ),
        ),
      )
  }
}
