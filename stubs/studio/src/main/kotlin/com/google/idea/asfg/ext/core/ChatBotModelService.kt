// Stand-in for the ext service's chat bot (the IntelliJ Ext service's chatBotModelService): it keeps each session's
// conversation and hands it on to a local model endpoint's OpenAI chat API (`asfg.ext.chat.url`, the model stand-in's
// http://localhost:7800/v1 by default; `asfg.ext.chat.model`, its stand-in-echo), answering with the model's reply.
package com.google.idea.asfg.ext.core

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.idea.blaze.ext.GenerateAnswersRequest
import com.google.idea.blaze.ext.GenerateAnswersResponse
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ChatBotModelService {
  private val sessions = ConcurrentHashMap<String, JsonArray>()

  /** The answer to the request's text in its session (a new one when it names none or an unknown one). */
  fun generateAnswers(request: GenerateAnswersRequest): GenerateAnswersResponse {
    val sessionId = request.sessionId.takeIf { sessions.containsKey(it) } ?: UUID.randomUUID().toString()
    val messages = sessions.getOrPut(sessionId) { JsonArray() }
    synchronized(messages) {
      messages.add(message("user", request.text))
      val body = JsonObject().apply {
        addProperty("model", System.getProperty("asfg.ext.chat.model", "stand-in-echo"))
        add("messages", messages.deepCopy())
        addProperty("stream", false)
      }
      val url = System.getProperty("asfg.ext.chat.url", "http://localhost:7800/v1").trimEnd('/') + "/chat/completions"
      val response = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI(url)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
        HttpResponse.BodyHandlers.ofString(),
      )
      check(response.statusCode() == 200) { "The chat bot failed (${response.statusCode()}): ${response.body()}" }
      val text = JsonParser.parseString(response.body()).asJsonObject.getAsJsonArray("choices")[0].asJsonObject
        .getAsJsonObject("message").get("content").asString
      messages.add(message("assistant", text))
      return GenerateAnswersResponse(sessionId, text, emptyList())
    }
  }

  private fun message(role: String, content: String) = JsonObject().apply {
    addProperty("role", role)
    addProperty("content", content)
  }
}
