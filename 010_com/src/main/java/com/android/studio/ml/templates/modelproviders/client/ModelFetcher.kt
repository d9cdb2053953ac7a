package com.android.studio.ml.templates.modelproviders.client

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.experimental.GeminiChatModelProvider
import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.ModelConfig

/** Model fetcher async service that accepts a provider and returns a list of model details.
 * This currently only works for Gemini and Local providers; remote providers are not supported.
 */
object ModelFetcher {

    /** Fetch models from the given provider and return a list of model details. */
    suspend fun execute(item: ProviderDetails) : List<ModelDetails> {
        // NONE and REMOTE both yield no models rather than an error.
        return when (item.providerType) {
            ProviderType.GEMINI -> geminiModels()
            ProviderType.REMOTE, ProviderType.AI_STUDIO -> emptyList()
            ProviderType.LOCAL -> {
                // A LOCAL provider carrying any other data variant fails with a RuntimeException
                // instead of returning an empty list.
                val providerData = item.providerData as? ProviderData.LocalProviderData
                    ?: throw RuntimeException("Unexpected provider data for local: ${item.providerData}")
                localModels(providerData)
            }
        }
    }

    /** Fetch the models available from the Gemini model provider. */
    private suspend fun geminiModels() : List<ModelDetails> {
        // Only the first registered Gemini provider is queried. With none registered, the result
        // is empty.
        val geminiProvider = ChatModelProvider.providers().filterIsInstance<GeminiChatModelProvider>().firstOrNull()
            ?: return emptyList()
        return geminiProvider.fetchAvailableModels().map { it.toModelDetails() }
    }

    /** Fetch models from a local model provider.
     * This will look up the provider in the ChatModelProvider list, then call the fetcher to get the
     * models available on the configured port.
     */
    private suspend fun localModels(providerData: ProviderData.LocalProviderData) : List<ModelDetails> {
        val localProvider = ChatModelProvider.providers().filterIsInstance<LocalModelFetcher>().firstOrNull()
            ?: return emptyList()
        // The port is parsed as given, without trimming, so a non-numeric or padded value such as
        // " 8080" yields an empty list.
        val port = providerData.port.toIntOrNull()
            ?: return emptyList()
        // This is the same 0..65535 range that DataValidator accepts.
        if (port !in 0..65535) {
            return emptyList()
        }
        return localProvider.fetchModelsFromBackend(port).map { it.toModelDetails() }
    }

    fun ModelConfig.toModelDetails() : ModelDetails {
        // A missing name or id becomes an empty string, and every model is flagged true.
        return ModelDetails(displayName ?: "", id ?: "", true)
    }
}
