// Stand-in for the Gemini REST API's content generation (POST .../models/<id>:generateContent and
// :streamGenerateContent, the latter as server-sent events with alt=sse): the request's contents are read as chat
// messages and answered by ChatReply's rule.
package modelserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object GeminiApi {
  /** Whether [path] names a Gemini model method (e.g. /v1beta/models/gemini-2.5-flash-lite:streamGenerateContent). */
  fun handles(path: String) = Regex("/models/[^/:]+:(stream)?[gG]enerateContent$").containsMatchIn(path)

  /** The OpenAI-style chat request that [request] (a Gemini request) stands for: its contents as messages, its tools. */
  fun toChatRequest(request: JsonObject): JsonObject {
    val messages = JsonArray()
    for (content in request.getAsJsonArray("contents") ?: JsonArray()) {
      val role = when (content.asJsonObject.get("role")?.asString) {
        "model" -> "assistant"
        "function", "tool" -> "tool"
        else -> "user"
      }
      val parts = content.asJsonObject.getAsJsonArray("parts") ?: JsonArray()
      val text = parts.mapNotNull { part ->
        val p = part.asJsonObject
        p.get("text")?.asString ?: p.getAsJsonObject("functionResponse")?.get("response")?.toString()
      }.joinToString("\n")
      val isResponse = parts.any { it.asJsonObject.has("functionResponse") }
      messages.add(JsonObject().apply {
        addProperty("role", if (isResponse) "tool" else role)
        addProperty("content", text)
      })
    }
    val tools = JsonArray()
    for (tool in request.getAsJsonArray("tools") ?: JsonArray()) {
      for (declaration in tool.asJsonObject.getAsJsonArray("functionDeclarations") ?: JsonArray()) {
        tools.add(JsonObject().apply { add("function", JsonObject().apply { add("name", declaration.asJsonObject.get("name")) }) })
      }
    }
    return JsonObject().apply {
      add("messages", messages)
      if (tools.size() > 0) add("tools", tools)
    }
  }

  /** One Gemini response chunk holding [reply] (a text or a function call). */
  fun candidate(reply: ChatReply): JsonObject {
    val part = when (reply) {
      is ChatReply.Text -> JsonObject().apply { addProperty("text", reply.text) }
      is ChatReply.ToolCall -> JsonObject().apply {
        add("functionCall", JsonObject().apply {
          addProperty("name", reply.name)
          add("args", JsonParser.parseString(reply.arguments))
        })
      }
    }
    val content = JsonObject().apply {
      addProperty("role", "model")
      add("parts", JsonArray().apply { add(part) })
    }
    return JsonObject().apply {
      add("candidates", JsonArray().apply { add(JsonObject().apply { add("content", content) }) })
    }
  }
}
