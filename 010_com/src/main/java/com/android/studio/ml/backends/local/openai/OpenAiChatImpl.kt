package com.android.studio.ml.backends.local.openai

import com.android.studio.ml.backends.local.ChatApi
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.openai.client.OpenAIClientAsync
import com.openai.core.JsonValue
import com.openai.core.http.AsyncStreamResponse
import com.openai.models.chat.completions.ChatCompletionAssistantMessageParam
import com.openai.models.chat.completions.ChatCompletionChunk
import com.openai.models.chat.completions.ChatCompletionCreateParams
import com.openai.models.chat.completions.ChatCompletionMessageToolCall
import com.openai.models.chat.completions.ChatCompletionToolChoiceOption
import com.openai.models.chat.completions.ChatCompletionToolMessageParam
import java.util.Optional
import kotlin.jvm.optionals.getOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** Implementation using the OpenAI API to generate text */
class OpenAiChatImpl internal constructor(
  private val client: OpenAIClientAsync,
) : ChatApi {
  companion object {
    const val SEND_AS_SYSTEM_MESSAGE_PROPERTY =
      "studio.ml.openai.chat.sendAsSystemMessage"

    internal val GSON: Gson = GsonBuilder().create()

    /**
     * Collate streamed response deltas into a flow of [Content]. This allows chunks
     * of text from the response to be incrementally emitted to the plugin.
     */
    fun Flow<ChatCompletionChunk.Choice.Delta>.assembleResponseChunks(): Flow<Content> {
      // The buffers are created inside the flow builder, so each collection starts with empty
      // buffers of its own.
      return flow {
        // Track content that has been streamed so far. These maps will generally only
        // have a single value associated with the 0th index since only the first choice
        // is forwarded from the response stream.
        val responseBuffers = mutableMapOf<Long, StringBuilder>()
        val toolCallBuffers =
          mutableMapOf<Long, Pair<String?, StringBuilder?>>()

        this@assembleResponseChunks.collect { delta ->
          delta.content().getOrNull()?.also { content ->
            // Append any newly provided content via the model response.
            responseBuffers.computeIfAbsent(0L) { StringBuilder() }.append(content)
          }

          delta.toolCalls().getOrNull()?.forEach { toolCall ->
            val function = toolCall.function().getOrNull()
            if (toolCall.id().isPresent) {
              // Save the id, and the first piece of argument if they come with the first chunk.
              // The id here will be used as the id for function response
              val id: String = toolCall.id().get()
              var arguments: StringBuilder? = null
              function?.arguments()?.getOrNull()?.also {
                arguments = StringBuilder(it)
              }
              // Tool-call fragments are keyed by the call's index. A chunk carrying an id starts a
              // new entry for that index, replacing any earlier one.
              toolCallBuffers[(toolCall.index())] = id to arguments
            } else {
              // Append the whole or pieces of argument strings to another arguments string builder
              function?.arguments()?.getOrNull()?.also { arg ->
                val (id, buffer) = toolCallBuffers[toolCall.index()] ?: (null to null)
                toolCallBuffers[toolCall.index()] = id to (buffer ?: StringBuilder()).append(arg)
              }
            }
          }

          // Wait for the API to indicate it has completed a given chunk, then emit
          // any buffered text responses.
          if (delta.functionCall().isPresent || delta.role().isPresent){
            // The map key is ignored. Text is only ever stored under index 0, so each flush emits
            // at most one text Content.
            responseBuffers.forEach { (key, value) -> emit(Content("openai", value.toString())) }
            responseBuffers.clear()

            toolCallBuffers.forEach { (_, value) ->
              val (id, argumentsBuffer) = value
              // An entry is emitted only if it has both an id and arguments. Entries missing
              // either are dropped when the buffers are cleared.
              if (id != null && argumentsBuffer != null) {
                emit(
                  Content(
                    id,
                    functionCall = Prompt.FunctionCallMessage(
                      id,
                      parseArguments(argumentsBuffer.toString())
                    )
                  )
                )
              }
            }
            // Clearing after each flush keeps a tool call from being emitted again on a later
            // flush.
            toolCallBuffers.clear()
          }
        }
        // Emit whatever is still buffered once the stream has ended.
        responseBuffers.values.forEach { emit(Content("openai", it.toString())) }
        toolCallBuffers.values.forEach { (id, argumentsBuffer) ->
          if (id != null && argumentsBuffer != null) {
            emit(Content(id, functionCall = Prompt.FunctionCallMessage(id, parseArguments(argumentsBuffer.toString()))))
          }
        }
      }
    }

    fun parseArguments(rawArguments: String): Map<String, Any> {
      return try {
        // The anonymous TypeToken subclass keeps the generic Map type. Gson's default adapter
        // turns JSON numbers into Double, so {"n": 1} yields n = 1.0.
        val argumentsType = object : TypeToken<Map<String, Any>>() {}.type
        GSON.fromJson(rawArguments, argumentsType)
      } catch (e: JsonParseException) {
        // OpenAI may return arguments containing multiline strings with unescaped newlines.
        // Try again with a sanitized version; if that isn't valid JSON, the original exception is rethrown.
        val maybeSanitized = sanitizeMultilineString(rawArguments, GSON)
        if (maybeSanitized != null && isValidJson(maybeSanitized)) {
          // The sanitized text has already parsed as a Map, so this recursive call normally
          // succeeds on its first try.
          return parseArguments(maybeSanitized)
        }
        // The original exception is rethrown, so callers see the error for the raw arguments, not
        // for the sanitized text.
        throw e
      }
    }

    /** Validates that the given string can be parsed as a JSON object using Gson. */
    fun isValidJson(s: String): Boolean {
      return try {
        // The parsed value is discarded. Only a parse failure makes this false, so a JSON array or
        // a bare string is rejected.
        GSON.fromJson(s, Map::class.java)
        true
      } catch (_: JsonParseException) {
        false
      }
    }
  }

  val defaultSystemMessage =
    """The assistant is embedded inside Android Studio, the IDE for developing
    |Android applications.
    |
    |It should give concise answers to very simple questions, but provide thorough responses
    |to more complex and open ended questions. It adopts a tone used in the official
    |Android developer documentation at developer.android.com.
    |
    |It provides relevant code snippets where applicable. Unless otherwise requested by
    |the user, code snippets are offered in Kotlin and use the modern Jetpack libraries
    |and patterns, following modern Android development practices.
    |
    |While the assistant is embedded inside the IDE, it cannot actually see the user's
    |code unless users explicitly share it with the assistant. The IDE provides settings
    |that allow the user to control whether source code is visible to the assistant.
    |The IDE also allows more fine grained privacy controls via the use of a .aiexclude
    |file.
    |""".trimMargin()

  override fun generateContent(
    modelId: String,
    prompt: Prompt,
    config: GenerationConfig
  ): Flow<Content> {
    val params = createParams(modelId, prompt, config)
    // The streaming request is created when this method is called. The handler is only subscribed
    // once the flow is collected.
    val streamResponse = client.chat().completions().createStreaming(params)

    return callbackFlow {
        val responseHandler =
          object : AsyncStreamResponse.Handler<ChatCompletionChunk> {
            override fun onNext(completion: ChatCompletionChunk) {
              val delta =
                completion
                  .choices()
                  .firstOrNull(firstChoiceSelector)
                  ?.delta()
                  ?: return
              // Blocking the SDK callback thread until the channel accepts applies backpressure.
              // The result is ignored, so deltas sent after the channel closes are dropped.
              trySendBlocking(delta)
            }

            // This property is set when the handler object is built, before any onNext call. Only
            // choice 0 is forwarded downstream.
            val firstChoiceSelector: (ChatCompletionChunk.Choice) -> Boolean = { it.index() == 0L }

            override fun onComplete(error: Optional<Throwable>) {
              if (error.isPresent) {
                // Cancelling ends the flow with the API error as its cause, instead of completing
                // normally.
                cancel("API Error", error.get())
              } else {
                channel.close()
              }
              super.onComplete(error)
            }
          }

        streamResponse.subscribe(responseHandler)
        // This keeps the producer alive until the channel is closed or the collector cancels. Both
        // paths close the stream response.
        awaitClose { streamResponse.close() }
      }.flowOn(Dispatchers.IO).assembleResponseChunks()
  }

  @VisibleForTesting
  fun createParams(
    modelId: String,
    prompt: Prompt,
    config: GenerationConfig
  ): ChatCompletionCreateParams {
    val params: ChatCompletionCreateParams.Builder = ChatCompletionCreateParams.builder()
      .model(modelId)

    val messages = prompt.messages
    // A function response takes the id of the most recent preceding function call. With none
    // before it, the function's name is used.
    var lastToolCallId: String? = null

    // The base prompt is added before the loop, so it is always the first message.
    setBasePromptMessage(messages, params)

    messages.forEach { message ->
      when (message) {
        // The system message is defined as the base prompt message.
        is Prompt.SystemMessage -> {}

        is Prompt.UserMessage ->
          params.addUserMessage(
            chunksToString(
              message.chunks
            )
          )

        is Prompt.ModelMessage ->
          params.addAssistantMessage(
            chunksToString(
              message.chunks
            )
          )

        is Prompt.FunctionCallMessage -> {
          val toolCall = makeFunctionCallMessage(message)
          params.addMessage(toolCall)
          // The id is the function name set in makeFunctionCallMessage, so the response id always
          // equals a function name.
          lastToolCallId = toolCall.toolCalls().getOrNull()?.firstOrNull()?.id()
        }

        is Prompt.FunctionResponseMessage ->
          params.addMessage(
            makeFunctionResponseMessage(message, lastToolCallId)
          )

        is Prompt.ContextMessage ->
          params.addUserMessage(fileContext(message.files))

        is Prompt.MemoryMessage ->
          params.addUserMessage(
            chunksToString(
              message.chunks
            )
          )

        is Prompt.RuleMessage -> {
          // Rules are appended to the base prompt message.
        }
      }
    }

    // If no function passes isToolEssential, neither toolChoice nor tools is set, and
    // functionCallingMode has no effect.
    prompt.functions.filter { isToolEssential(it) }.apply {
      if (isNotEmpty()) {
        params.toolChoice(
          when (prompt.functionCallingMode) {
            Prompt.FunctionCallingMode.AUTO -> ChatCompletionToolChoiceOption.Auto.AUTO
            Prompt.FunctionCallingMode.ANY -> ChatCompletionToolChoiceOption.Auto.REQUIRED
            Prompt.FunctionCallingMode.NONE -> ChatCompletionToolChoiceOption.Auto.NONE
          }
        )
        params.tools(map { toOpenAiTool(it) })
      }
    }

    return params.build()
  }

  private fun setBasePromptMessage(
    allMessages: List<Prompt.Message>,
    requestBuilder: ChatCompletionCreateParams.Builder
  ) {
    val providedSystemChunks = allMessages.flatMap { (it as? Prompt.SystemMessage)?.chunks.orEmpty() }
    val ruleChunks = allMessages.flatMap { (it as? Prompt.RuleMessage)?.chunks.orEmpty() }
    // The default system text is used only when no SystemMessage supplies chunks. Rule chunks are
    // appended after it in either case.
    val systemMessageChunks = providedSystemChunks.ifEmpty {
      listOf(
        Prompt.TextChunk(defaultSystemMessage, emptyList())
      )
    }
    // chunksToString returns " " for empty input, which is blank, so in that case no base message
    // is sent.
    val basePromptMessage = chunksToString(systemMessageChunks + ruleChunks).takeIf { it.isNotBlank() } ?: return
    // The base prompt is sent with the "system" role if the property is set to "true",
    // otherwise with the "developer" role.
    val shouldSendAsSystemMessage = System.getProperty(SEND_AS_SYSTEM_MESSAGE_PROPERTY, "false") == "true"
    if (shouldSendAsSystemMessage) {
      requestBuilder.addSystemMessage(basePromptMessage)
    } else {
      requestBuilder.addDeveloperMessage(basePromptMessage)
    }
  }

  /** Convert from a [Prompt.FunctionCallMessage] to a [ChatCompletionAssistantMessageParam] carrying a tool call. */
  fun makeFunctionCallMessage(message: Prompt.FunctionCallMessage): ChatCompletionAssistantMessageParam {
    return ChatCompletionAssistantMessageParam.builder()
      .addToolCall(
        ChatCompletionMessageToolCall.builder()
          .id(message.name)
          .function(
            ChatCompletionMessageToolCall.Function.builder()
              .name(message.name)
              .arguments(GSON.toJson(message.args))
              .build()
          )
          .type(JsonValue.from("function"))
          .build()
      )
      .build()
  }

  /**
   * Convert from a [Prompt.FunctionResponseMessage] to a [ChatCompletionToolMessageParam].
   */
  fun makeFunctionResponseMessage(
    message: Prompt.FunctionResponseMessage,
    toolCallId: String?,
  ): ChatCompletionToolMessageParam {
    return ChatCompletionToolMessageParam.builder()
      .toolCallId(toolCallId ?: message.name)
      .content(message.response)
      .build()
  }

  /** Constructs a prompt section that contains the relevant file information. */
  fun fileContext(files: List<Prompt.ContextFile>): String {
    // joinToString's default ", " separator sits between file blocks, and each block repeats the
    // header line. Contents are decoded as UTF-8.
    val srcFileContext = files.joinToString { srcFile ->
      """
      |Consider the queries below in the context of the following files.
      |
      |File path: ${srcFile.virtualFile.path}
      |File Contents:
      |```
      |${srcFile.virtualFile.contentsToByteArray().decodeToString()}
      |```
      |
    """.trimMargin()
    }

    return srcFileContext
  }

  fun chunksToString(chunks: List<Prompt.Chunk>): String {
    // Chunks are joined with newlines and then trimmed. A code chunk becomes a fence with no
    // language tag, e.g. "x" gives "\n```x\n```". A BlobChunk fails the whole call.
    val result = chunks.joinToString("\n") { chunk ->
      when (chunk) {
        is Prompt.TextChunk -> chunk.text
        is Prompt.BlobChunk -> throw UnsupportedOperationException()
        is Prompt.CodeChunk -> "\n```${chunk.text}\n```"
      }
    }.trim()
    // Empty or all-whitespace input yields a single space rather than an empty string.
    return result.ifEmpty { " " }
  }
}
