/*
 * Turns the persisted provider entries into chat models. Each entry becomes a ChatApi: an LM
 * Studio client for a local port, or an OpenAI-compatible client for a remote URL and key.
 * fetchAvailableModels lists every entry's model ids and closes that entry's client afterwards.
 * model(id) splits the combined id, finds the entry by its description and keeps that entry's
 * client inside the returned Model.
 */
package com.android.studio.ml.backends.local

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.local.lmstudio.LmStudioClient
import com.android.studio.ml.backends.local.openai.OpenAiChatImpl
import com.android.studio.ml.templates.modelproviders.client.LocalModelFetcher
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.openai.client.okhttp.OpenAIOkHttpClientAsync
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.future.await

/**
 * Offers the models of the providers added on the Model Providers settings page: a local provider's
 * server (its port on this machine, LM Studio's API) or a remote OpenAI-compatible endpoint (its URL
 * and key). A model's id is `<provider name>/<model id>`.
 */
class LocalChatModelProvider : ChatModelProvider, LocalModelFetcher {
  override val name: String = NAME

  /**
   * Entries without a usable client add nothing, and an AutoCloseable client is closed in finally
   * even if listing throws.
   */
  override suspend fun fetchAvailableModels(): List<ModelConfig> =
    ModelDataStateManager.getPersistedState().flatMap { provider ->
      val chat = chatApi(provider) ?: return@flatMap emptyList()
      try {
        modelIds(provider, chat).map { modelId -> config(provider, modelId) }
      } finally {
        (chat as? AutoCloseable)?.close()
      }
    }

  /**
   * Asks the server on the given port directly, bypassing the settings, and uses each id as its
   * display name.
   */
  override suspend fun fetchModelsFromBackend(port: Int): List<ModelConfig> =
    LmStudioClient.forLocalPort(port).use { client ->
      client.models().map { ModelConfig(id = it.id, providerClass = NAME, displayName = it.id, inputTokenLimit = 32_000, outputTokenLimit = 8_000, isThirdParty = true) }
    }

  override fun model(id: String): Model? {
    // The id splits at its first slash: "lm/qwen/7b" gives provider "lm" and model "qwen/7b",
    // while an id with no slash yields an empty model id and so null.
    val providerName = id.substringBefore('/')
    val modelId = id.substringAfter('/', "").ifEmpty { return null }
    // When two entries share a description, the first one wins.
    val provider = ModelDataStateManager.getPersistedState().firstOrNull { it.description == providerName } ?: return null
    val chat = chatApi(provider) ?: return null
    return object : Model {
      override fun config(): ModelConfig = config(provider, modelId)

      override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> =
        chat.generateContent(modelId, prompt, config)
    }
  }

  /** The enabled models listed on the settings page; when it lists none, the ones the server offers. */
  private suspend fun modelIds(provider: ProviderDetails, chat: ChatApi): List<String> {
    // An empty list of enabled models becomes null, so the server is asked instead.
    provider.modelList.filter { it.enabled }.map { it.identifier }.ifEmpty { null }?.let { return it }
    // Any failure while listing from the server yields no ids; for remote entries this listing
    // uses a fresh client.
    return runCatching {
      when (val data = provider.providerData) {
        is ProviderData.RemoteProviderData -> remoteClient(data).models().list().await().data().map { it.id() }
        else -> (chat as? LmStudioClient)?.models()?.map { it.id }.orEmpty()
      }
    }.getOrDefault(emptyList())
  }

  /**
   * A client is built only when the entry type matches its data: a local entry needs a port that
   * parses as an integer after trimming, and a remote one needs a URL that is not blank after
   * trimming.
   */
  private fun chatApi(provider: ProviderDetails): ChatApi? =
    when (val data = provider.providerData) {
      is ProviderData.LocalProviderData ->
        data.port.trim().toIntOrNull()?.takeIf { provider.providerType == ProviderType.LOCAL }?.let { LmStudioClient.forLocalPort(it) }
      is ProviderData.RemoteProviderData ->
        data.url.trim().takeIf { it.isNotEmpty() && provider.providerType == ProviderType.REMOTE }?.let { url ->
          OpenAiChatImpl(remoteClient(data))
        }
      else -> null
    }

  private fun remoteClient(data: ProviderData.RemoteProviderData) =
    OpenAIOkHttpClientAsync.builder().baseUrl(data.url.trim()).apiKey(data.apiKey).build()

  /**
   * Builds the id in the provider/model form that model(id) splits; the display name falls back to
   * the model id when the settings list has no entry for it.
   */
  private fun config(provider: ProviderDetails, modelId: String) =
    ModelConfig(
      id = "${provider.description}/$modelId",
      providerClass = NAME,
      providerName = provider.description,
      displayName = provider.modelList.firstOrNull { it.identifier == modelId }?.name ?: modelId,
      inputTokenLimit = 32_000,
      outputTokenLimit = 8_000,
      isThirdParty = true,
      supportsFunctionCalling = true,
    )

  companion object {
    const val NAME = "model-providers"
  }
}
