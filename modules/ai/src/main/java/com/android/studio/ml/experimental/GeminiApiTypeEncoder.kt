/*
 * Turns a prompt and its generation config into a JSON request string in one pass. Messages are
 * split into a merged list of system parts and an ordered list of contents. An insertion-ordered
 * map then gathers contents, the optional system instruction, tools and generation settings before
 * Gson serializes it. Optional keys are left out entirely rather than written empty.
 */
package com.android.studio.ml.experimental

import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.gson.GsonBuilder
import java.util.Base64

/**
 * Writes a [Prompt] as a Gemini API generateContent request: system messages become the system instruction, the
 * model's messages and function calls the "model" role, function results "function" parts, every other message a
 * "user" content (context files as their text); functions become the tool's function declarations.
 */
internal object GeminiApiTypeEncoder {
  /**
   * HTML escaping is off, so characters such as <, > and = in code or prompts reach the API as
   * written rather than as unicode escapes.
   */
  private val gson = GsonBuilder().disableHtmlEscaping().create()

  fun toGeminiRequestJson(prompt: Prompt, config: GenerationConfig): String {
    val system = mutableListOf<Message.Part>()
    val contents = mutableListOf<Message>()
    // Each non-system message appends exactly one content, so user, model, function call and
    // function result give four contents in that order, while every system message, wherever it
    // sits, joins the single instruction.
    for (message in prompt.messages) {
      // A context message yields one text part per file (its path, a newline, then its direct text
      // or else its bytes decoded as UTF-8), placed ahead of the message's chunk parts.
      when (message) {
        is Prompt.SystemMessage -> system += parts(message.chunks)
        is Prompt.ModelMessage -> contents += Message("model", parts(message.chunks))
        is Prompt.FunctionCallMessage ->
          contents += Message("model", listOf(Message.Part(functionCall = Message.FunctionCall(message.name, message.args), thoughtSignature = message.thoughtSignature)))
        is Prompt.FunctionResponseMessage ->
          contents += Message("function", listOf(Message.Part(functionResponse = Message.FunctionResponse(message.name, mapOf("content" to message.response)))))
        is Prompt.ContextMessage ->
          contents += Message("user", message.files.map { Message.Part(text = "${it.file.path}:\n${it.directText ?: String(it.file.contentsToByteArray())}") } + parts(message.chunks))
        else -> contents += Message("user", parts(message.chunks))
      }
    }
    val request = linkedMapOf<String, Any>("contents" to contents)
    // The instruction's role is null, and Gson drops null fields by default, so it is written
    // without a role.
    if (system.isNotEmpty()) request["systemInstruction"] = Message(null, system)
    // With functions and web search both requested, tools ends up as two entries: the function
    // declarations object, then the search object appended after it.
    if (prompt.functions.isNotEmpty()) {
      request["tools"] = listOf(mapOf("functionDeclarations" to prompt.functions.map { function ->
        mapOf(
          "name" to function.name,
          "description" to function.description,
          "parameters" to mapOf(
            "type" to "OBJECT",
            "properties" to function.parameters.associate { it.name to schema(it.type) + mapOf("description" to it.description) },
            "required" to function.parameters.filter { it.required }.map { it.name },
          ),
        )
      }))
    }
    // The API's own web search (grounding with Google Search), when the caller asks for it.
    if (config.enableWebSearch) request["tools"] = (request["tools"] as? List<*>).orEmpty() + mapOf("google_search" to emptyMap<String, Any>())
    // candidateCount is always sent; with a null temperature, null maxOutputTokens and no stop
    // sequences it is the only generation setting.
    val generation = linkedMapOf<String, Any>("candidateCount" to config.candidateCount)
    config.temperature?.let { generation["temperature"] = it }
    config.maxOutputTokens?.let { generation["maxOutputTokens"] = it }
    if (config.stopSequences.isNotEmpty()) generation["stopSequences"] = config.stopSequences
    // includeThoughts is always written when a thinking config exists; thinkingBudget only when it
    // is non-null.
    config.thinkingConfig?.let { thinking ->
      generation["thinkingConfig"] = buildMap {
        put("includeThoughts", thinking.includeThoughts)
        thinking.thinkingBudget?.let { put("thinkingBudget", it) }
      }
    }
    request["generationConfig"] = generation
    return gson.toJson(request)
  }

  /** The Gemini API schema of a function parameter's type. */
  private fun schema(type: Prompt.FunctionParameterType): Map<String, Any> = when (type) {
    // Scalars map to fixed type names; objects, lists and enums recurse, and an enum takes its
    // underlying type's schema plus the allowed values.
    Prompt.FunctionParameterType.String -> mapOf("type" to "STRING")
    Prompt.FunctionParameterType.Number -> mapOf("type" to "NUMBER")
    Prompt.FunctionParameterType.Integer -> mapOf("type" to "INTEGER")
    Prompt.FunctionParameterType.Boolean -> mapOf("type" to "BOOLEAN")
    is Prompt.FunctionParameterType.Object ->
      mapOf("type" to "OBJECT", "properties" to type.properties.mapValues { schema(it.value) }, "required" to type.required)
    is Prompt.FunctionParameterType.List -> mapOf("type" to "ARRAY", "items" to schema(type.elementType))
    is Prompt.FunctionParameterType.Enum -> schema(type.type) + mapOf("enum" to type.values)
  }

  /**
   * Text and code chunks both become text parts that keep their thought signatures, blobs become
   * base64 inline data, and any other chunk falls back to its toString().
   */
  private fun parts(chunks: List<Prompt.Chunk>): List<Message.Part> = chunks.map { chunk ->
    when (chunk) {
      is Prompt.TextChunk -> Message.Part(text = chunk.text, thoughtSignature = chunk.thoughtSignature)
      is Prompt.CodeChunk -> Message.Part(text = chunk.text, thoughtSignature = chunk.thoughtSignature)
      is Prompt.BlobChunk -> Message.Part(inlineData = Message.InlineData(chunk.mimeType.toString(), Base64.getEncoder().encodeToString(chunk.data)))
      else -> Message.Part(text = chunk.toString())
    }
  }
}
