package com.android.studio.ml

import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.intellij.openapi.extensions.ExtensionPointName

interface ChatModelProvider {
  /** Name of this provider */
  val name: String

  /** Returns all models supported by this provider*/
  suspend fun fetchAvailableModels(): List<ModelConfig>

  /**
   * Gets the model used by this provider for a particular [id], or null if there is none.
   * */
  fun model(id: String): Model?

  companion object {
    // Both lookups walk the extensions in registration order, so model(providerName, id) uses the
    // first name match.
    val EP_NAME: ExtensionPointName<ChatModelProvider> =
      ExtensionPointName.create("com.android.sml.chatModelProvider")

    /**
     * Fetch models per provider, keyed by provider name.
     */
    suspend fun fetchModelsByProvider(): Map<String, List<ModelConfig>> {
      val modelsByProvider = mutableMapOf<String, List<ModelConfig>>()
      // Providers are fetched one after another, and an exception from any of them aborts the
      // whole call. A later provider with a duplicate name overwrites the earlier entry.
      EP_NAME.extensionList.forEach {
        modelsByProvider[it.name] = it.fetchAvailableModels()
      }
      return modelsByProvider
    }

    /**
     * Gets the model used by the provider named [providerName] for a particular [id].
     */
    fun model(providerName: String, id: String): Model? =
      EP_NAME.extensionList.firstOrNull { it.name == providerName }?.model(id)
  }
}
