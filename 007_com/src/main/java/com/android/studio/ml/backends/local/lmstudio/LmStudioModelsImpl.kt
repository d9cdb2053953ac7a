/*
 * Reads LM Studio's model metadata from its api/v0 REST endpoints through the shared ktor client,
 * taking each body as a raw string and parsing it with fromJson. models() keeps only loaded
 * language or vision-language entries, while model() looks up one id and returns null on failure.
 */
package com.android.studio.ml.backends.local.lmstudio

import com.android.studio.ml.backends.local.ModelsApi
import com.intellij.openapi.diagnostic.Logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlin.coroutines.cancellation.CancellationException

class LmStudioModelsImpl(val httpClient: HttpClient) : ModelsApi {

  override suspend fun models(): List<LmStudioModel> {
    val response = httpClient.get("api/v0/models").body<String>()
    // Request or parse errors are not caught here, so they reach the caller, unlike in model().
    val modelsList = LmStudioModelListResponse.fromJson(response)

    // Only models that are loaded and are language or vision-language models.
    return modelsList.data.filter {
        it.state == "loaded" && it.type in listOf("llm", "vlm")
    }
  }

  override suspend fun model(modelId: String): LmStudioModel? {
    try {
        val response = httpClient.get("/api/v0/models/$modelId").body<String>()
        return LmStudioModel.fromJson(response)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Logger.getInstance(LmStudioModelsImpl::class.java).warn("Error while fetching model details", e)
    }

    return null
  }
}
