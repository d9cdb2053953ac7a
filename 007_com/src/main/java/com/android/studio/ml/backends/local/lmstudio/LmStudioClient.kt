/*
 * Serves LM Studio through two clients aimed at the same localhost port: chat calls are delegated
 * to OpenAiChatImpl over the OpenAI-compatible async client, and model queries go to
 * LmStudioModelsImpl over the ktor client. forLocalPort builds both from one port number, and
 * name() supplies a display label.
 */
package com.android.studio.ml.backends.local.lmstudio

import com.android.studio.ml.backends.local.ChatApi
import com.android.studio.ml.backends.local.LocalChatModelApi
import com.android.studio.ml.backends.local.ModelsApi
import com.android.studio.ml.backends.local.createHttpClient
import com.android.studio.ml.backends.local.openai.OpenAiChatImpl
import com.openai.client.OpenAIClientAsync
import com.openai.client.okhttp.OpenAIOkHttpClientAsync
import io.ktor.client.HttpClient

class LmStudioClient(
  val httpClient: HttpClient,
  val openAIClient: OpenAIClientAsync,
) : LocalChatModelApi, ChatApi by OpenAiChatImpl(openAIClient), ModelsApi by LmStudioModelsImpl(httpClient), AutoCloseable {

  companion object {
    fun forLocalPort(port: Int): LmStudioClient {
      val httpClient = createHttpClient("http://localhost:$port")
      val openAiClient = OpenAIOkHttpClientAsync.builder()
        .baseUrl("http://localhost:$port/v1")
        .apiKey("")
        .build()

      return LmStudioClient(
        httpClient,
        openAiClient)
    }
  }

  override fun name(): String {
    return "LM Studio"
  }

  override fun close() {
    httpClient.close()
  }
}
