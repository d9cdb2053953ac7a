/*
 * Turns a prompt into an OpenAI chat completion request, streams the reply and rebuilds the
 * streamed deltas into text and function-call content. generateContent builds the request with
 * createParams, which maps each prompt message to a system, user, assistant or tool message. It
 * then subscribes to the async stream and forwards the deltas of choice 0 through a callback flow.
 * assembleResponseChunks emits text as soon as it arrives, but gathers tool-call fragments by
 * index and emits the finished calls only after the stream ends. A tool response is linked to its
 * call through the id recorded for the most recent function call.
 */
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
import java.lang.reflect.Type
import java.util.Optional
import kotlin.jvm.optionals.getOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class OpenAiChatImpl(private val client: OpenAIClientAsync) : ChatApi {
  /**
   * Prepended by createParams only when the prompt does not already start with a system message.
   */
  val defaultSystemMessage =
    "The assistant is embedded inside Android Studio, the IDE for developing\n" +
      "Android applications.\n" +
      "\n" +
      "It should give concise answers to very simple questions, but provide thorough responses\n" +
      "to more complex and open ended questions. It adopts a tone used in the official\n" +
      "Android developer documentation at developer.android.com.\n" +
      "\n" +
      "It provides relevant code snippets where applicable. Unless otherwise requested by\n" +
      "the user, code snippets are offered in Kotlin and use the modern Jetpack libraries\n" +
      "and patterns, following modern Android development practices.\n" +
      "\n" +
      "While the assistant is embedded inside the IDE, it cannot actually see the user's\n" +
      "code unless users explicitly share it with the assistant. The IDE provides settings\n" +
      "that allow the user to control whether source code is visible to the assistant.\n" +
      "The IDE also allows more fine grained privacy controls via the use of a .aiexclude\n" +
      "file.\n"

  override fun generateContent(
    modelId: String,
    prompt: Prompt,
    config: GenerationConfig,
  ): Flow<Content> {
    val completionParams = createParams(modelId, prompt, config)

    // The call returns at once; chunks arrive later through the handler passed to subscribe below.
    val responseStream = client.chat().completions().createStreaming(completionParams)

    // Keeps only choice index 0, so any other choices in a chunk are dropped.
    val firstChoice: (ChatCompletionChunk.Choice) -> Boolean = { choice -> choice.index() == 0L }

    // The output LLM response is the first choice in the stream
    return callbackFlow {
        responseStream.subscribe(
          object : AsyncStreamResponse.Handler<ChatCompletionChunk> {
            override fun onNext(value: ChatCompletionChunk) {
              // trySendBlocking blocks the stream's callback thread while the channel buffer is
              // full, so deltas wait instead of being lost.
              value.choices().filter(firstChoice).forEach { trySendBlocking(it.delta()) }
            }

            override fun onComplete(error: Optional<Throwable>) {
              // A null cause completes the flow normally; a throwable is rethrown to the
              // collector.
              close(error.getOrNull())
            }
          }
        )
        // Keeps the flow open until onComplete closes it; if the collector cancels first, closing
        // the stream stops the HTTP response.
        awaitClose { responseStream.close() }
      }
      .flowOn(Dispatchers.IO)
      .assembleResponseChunks()
  }

  @VisibleForTesting
  fun createParams(
    modelId: String,
    prompt: Prompt,
    config: GenerationConfig,
  ): ChatCompletionCreateParams {
    val params = ChatCompletionCreateParams.builder().model(modelId)

    // messages must be non-empty, because first() throws on an empty list.
    val messages =
      if (prompt.messages.first() is Prompt.SystemMessage) prompt.messages
      else
        listOf(Prompt.SystemMessage(listOf(Prompt.TextChunk(defaultSystemMessage, emptyList())))) +
          prompt.messages

    // Holds the id of the latest function call so that the next function response can refer to it.
    var lastToolCallId: String? = null

    messages.forEach { message ->
      when (message) {
        is Prompt.RuleMessage -> params.addUserMessage(chunksToString(message.chunks))
        is Prompt.SystemMessage -> params.addSystemMessage(chunksToString(message.chunks))
        is Prompt.UserMessage -> params.addUserMessage(chunksToString(message.chunks))
        is Prompt.ContextMessage -> params.addUserMessage(fileContext(message.files))
        is Prompt.ModelMessage -> params.addAssistantMessage(chunksToString(message.chunks))
        is Prompt.FunctionCallMessage -> {
          val functionCall = makeFunctionCallMessage(message)
          params.addMessage(functionCall)
          // makeFunctionCallMessage uses the function name as the id, so this ends up holding the
          // called function's name.
          lastToolCallId = functionCall.toolCalls().getOrNull()?.firstOrNull()?.id()
        }
        is Prompt.FunctionResponseMessage -> {
          params.addMessage(makeFunctionResponseMessage(message, lastToolCallId))
        }
      }
    }

    // When no function passes isToolEssential, neither tools nor tool_choice is set, and
    // functionCallingMode has no effect.
    val toolsForRequest = prompt.functions.filter { isToolEssential(it) }
    if (toolsForRequest.isNotEmpty()) {
      val toolChoice =
        when (prompt.functionCallingMode) {
          Prompt.FunctionCallingMode.AUTO -> ChatCompletionToolChoiceOption.Auto.AUTO
          // ANY becomes REQUIRED, so the model must call one of the tools.
          Prompt.FunctionCallingMode.ANY -> ChatCompletionToolChoiceOption.Auto.REQUIRED
          Prompt.FunctionCallingMode.NONE -> ChatCompletionToolChoiceOption.Auto.NONE
        }
      params.toolChoice(toolChoice)
      params.tools(toolsForRequest.map { it.toOpenAiTool() })
    }
    return params.build()
  }

  fun makeFunctionCallMessage(
    message: Prompt.FunctionCallMessage
  ): ChatCompletionAssistantMessageParam {

    // The id is the function name, so two calls to the same function carry the same id.
    val toolCallId = message.name
    val toolCall =
      ChatCompletionMessageToolCall.builder()
        .id(toolCallId)
        .function(
          ChatCompletionMessageToolCall.Function.builder()
            .name(message.name)
            .arguments(GSON.toJson(message.args))
            .build()
        )
        .type(JsonValue.from("function"))
        .build()

    return ChatCompletionAssistantMessageParam.builder().addToolCall(toolCall).build()
  }

  fun makeFunctionResponseMessage(
    message: Prompt.FunctionResponseMessage,
    toolCallId: String?,
  ): ChatCompletionToolMessageParam {
    // Prefer the id of the preceding tool call, falling back to the function name.
    return ChatCompletionToolMessageParam.builder()
      .toolCallId(toolCallId ?: message.name)
      .content(message.response)
      .build()
  }

  /**
   * Each file becomes a fenced block with its path and UTF-8 decoded contents; the blocks are
   * joined with the default ", " separator.
   */
  fun fileContext(files: List<Prompt.ContextFile>): String =
    files.joinToString(
      transform = { file ->
        """
      |Consider the queries below in the context of the following files.
      |
      |File path: ${file.virtualFile.path}
      |File Contents:
      |```
      |${file.virtualFile.contentsToByteArray().decodeToString()}
      |```
      |
    """
          .trimMargin()
      }
    )

  /**
   * Text chunks are joined by newlines and code chunks are wrapped in fences; a BlobChunk throws.
   * A result that is empty after trimming becomes a single space, so the message content is never
   * empty.
   */
  fun chunksToString(chunks: List<Prompt.Chunk>): String =
    chunks
      .joinToString(separator = "\n") { chunk ->
        when (chunk) {
          is Prompt.BlobChunk -> throw UnsupportedOperationException()
          is Prompt.TextChunk -> chunk.text
          is Prompt.CodeChunk -> "\n```" + chunk.text + "\n```"
        }
      }
      .trim()
      .ifEmpty { " " }

  /**
   * Delegates to the ChatApi default implementation.
   */
  override fun isToolEssential(function: Prompt.Function): Boolean = super.isToolEssential(function)

  companion object {
    // Default Gson, shared by argument serialization in makeFunctionCallMessage and by parsing in
    // parseArguments.
    internal val GSON: Gson = GsonBuilder().create()

    fun Flow<ChatCompletionChunk.Choice.Delta>.assembleResponseChunks(): Flow<Content> =
      flow {
        // Keyed by tool-call index. The first fragment for an index creates its assembler, and
        // later fragments set id and name and append argument text, e.g. '{"a":' then '1}' give
        // '{"a":1}'.
        val currentToolAssemblers = mutableMapOf<Long, ToolCallAssembler>()

        this@assembleResponseChunks.collect { chunk ->
          chunk.content().getOrNull()?.let { content -> emit(Content.TextContent(content)) }

          chunk.toolCalls().getOrNull()?.forEach { toolCall ->
            val toolUseAssembler =
              currentToolAssemblers.getOrPut(toolCall.index()) {
                ToolCallAssembler(toolCall.index())
              }

            toolCall.id().getOrNull()?.let { id -> toolUseAssembler.id = id }
            toolCall.function().getOrNull()?.let { function ->
              function.name().getOrNull()?.let { name -> toolUseAssembler.name = name }
              function.arguments().getOrNull()?.let { arguments ->
                toolUseAssembler.arguments.append(arguments)
              }
            }
          }
        }

        // Runs only after upstream completes, in index order; if upstream fails, no function calls
        // are emitted. The assembled id is not passed on.
        currentToolAssemblers.toSortedMap().onEach { (index, partial) ->
          emit(Content.FunctionCall(partial.name, parseArguments(partial.arguments.toString())))
        }
      }

    fun parseArguments(rawArguments: String): Map<String, Any> =
      try {
        // TypeToken keeps the generic Map<String, Any> type; with default Gson, JSON numbers come
        // back as Double.
        val argumentsType: Type = object : TypeToken<Map<String, Any>>() {}.type
        GSON.fromJson(rawArguments, argumentsType)
      } catch (e: JsonParseException) {
        // On a parse failure, the sanitized text is retried only if it is valid JSON, so the
        // recursion runs a second time at most. Otherwise the original exception is rethrown.
        val maybeSanitized = sanitizeMultilineString(rawArguments, GSON)
        if (maybeSanitized != null && isValidJson(maybeSanitized)) {
          parseArguments(maybeSanitized)
        } else {
          throw e
        }
      }

    fun isValidJson(s: String): Boolean =
      try {
        // The parsed map is discarded; only whether parsing throws matters.
        GSON.fromJson(s, Map::class.java)
        true
      } catch (e: JsonParseException) {
        false
      }
  }
}
