package com.android.studio.ml

import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName

import java.util.concurrent.CancellationException

/** A model provider is a provider of models that give responses to user queries of the Studio Bot. */
interface ChatModelProvider {
  /** The name of the provider. */
  val name: String

  /** Fetches the list of available models from this provider. */
  suspend fun fetchAvailableModels(): List<ModelConfig>

  /**
   * Returns the model with the given ID from this provider, or `null` if no model was found with
   * the given ID.
   */
  fun model(id: String): Model?

  companion object {
    /** Extension point for registering chat model providers. */
    val EP_NAME = ExtensionPointName.create<ChatModelProvider>("com.android.sml.chatModelProvider")

    /** Returns a list of all registered model providers. */
    fun providers(): List<ChatModelProvider> = EP_NAME.extensionList

    /**
     * Finds the model provider with the given `providerName` and returns the model with the given
     * `id` from this provider. Returns `null` if no provider with the given `providerName` exists
     * or the provider has no model with the given `id`.
     */
    fun model(providerName: String, id: String): Model? {
      // With duplicate names, only the first registered provider is consulted.
      return EP_NAME.extensionList.firstOrNull { it.name == providerName }?.model(id)
    }

    /**
     * Fetches models from all registered model providers.
     *
     * Returns a map from provider name to its list of model configs. Providers that fail are
     * logged and skipped.
     */
    suspend fun fetchModelsByProvider(): Map<String, List<ModelConfig>> {
      return buildMap {
        // Providers are queried one after another, so a slow provider delays the rest.
        for (provider in EP_NAME.extensionList) {
          try {
            // A later provider with the same name overwrites an earlier entry; a failing provider
            // gets no entry at all rather than an empty list.
            this[provider.name] = provider.fetchAvailableModels()
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            Logger.getInstance(Map::class.java)
              .info("Exception while fetching model list from ${provider.name}", e)
          }
        }
      }
    }
  }
}
