/*
 * Turns the IDE's Prompt and GenerationConfig into a streaming Anthropic Messages request, and
 * turns the streamed events back into Content values. generateContent builds MessageCreateParams
 * through the encodeMessage extension, which maps each prompt message, chunk and function to
 * Anthropic block and tool types. It then subscribes to the streaming response inside a
 * callbackFlow. Each stream event goes to a ResponseAssembler, a visitor that tracks token usage
 * and the stop reason and keeps one ContentBlockVisitor per open content block index. Text and
 * thinking deltas are emitted as they arrive, while tool-use input JSON is buffered and emitted as
 * one function call when its block stops.
 */
package com.android.studio.ml.backends.anthropic

import com.android.studio.ml.prompting.allInstructions
import com.android.studio.ml.prompting.fileContext
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.MutableTokenUsageMetadata
import com.android.tools.idea.studiobot.prompts.Prompt
import com.anthropic.client.AnthropicClientAsync
import com.anthropic.core.JsonValue
import com.anthropic.core.ObjectMappers
import com.anthropic.core.http.AsyncStreamResponse
import com.anthropic.models.messages.Base64ImageSource
import com.anthropic.models.messages.CitationsDelta
import com.anthropic.models.messages.ContentBlockParam
import com.anthropic.models.messages.ImageBlockParam
import com.anthropic.models.messages.InputJsonDelta
import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.MessageParam
import com.anthropic.models.messages.RawContentBlockDelta
import com.anthropic.models.messages.RawContentBlockDeltaEvent
import com.anthropic.models.messages.RawContentBlockStartEvent
import com.anthropic.models.messages.RawContentBlockStopEvent
import com.anthropic.models.messages.RawMessageDeltaEvent
import com.anthropic.models.messages.RawMessageStartEvent
import com.anthropic.models.messages.RawMessageStopEvent
import com.anthropic.models.messages.RawMessageStreamEvent
import com.anthropic.models.messages.SignatureDelta
import com.anthropic.models.messages.StopReason
import com.anthropic.models.messages.TextBlockParam
import com.anthropic.models.messages.TextDelta
import com.anthropic.models.messages.ThinkingConfigDisabled
import com.anthropic.models.messages.ThinkingDelta
import com.anthropic.models.messages.Tool
import com.anthropic.models.messages.ToolChoiceAny
import com.anthropic.models.messages.ToolChoiceAuto
import com.anthropic.models.messages.ToolChoiceNone
import com.anthropic.models.messages.ToolResultBlockParam
import com.anthropic.models.messages.ToolUseBlockParam
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import java.util.Base64
import java.util.Optional
import kotlin.jvm.optionals.getOrNull

/**
 * Implementation of the [Model] interface backed by an Anthropic model
 */
internal class AnthropicModel(
  private val modelConfig: ModelConfig,
  private val modelId: String,
  private val clientProvider: () -> AnthropicClientAsync,
) : Model {

  /**
   * The provider runs only on first access, which is the first generateContent call, and the same
   * client is reused for every later request.
   */
  val client by lazy { clientProvider() }
  override fun config(): ModelConfig {
    return modelConfig
  }

  @RequiresBackgroundThread
  override fun generateContent(
    prompt: Prompt,
    config: GenerationConfig,
  ): Flow<Content> {
    // The output cap takes the per-call maxOutputTokens when set and otherwise falls back to the
    // model's outputTokenLimit. For example, a null maxOutputTokens with a limit of 8192 sends
    // maxTokens 8192. Extended thinking is explicitly disabled for every request.
    val params =
      MessageCreateParams.builder()
        .model(modelId)
        .maxTokens((config.maxOutputTokens ?: modelConfig.outputTokenLimit).toLong())
        .encodeMessage(prompt)
        .thinking(ThinkingConfigDisabled.builder().build())
        .build()
    Logger.getInstance(AnthropicModel::class.java)
      .debug("Sending prompt: $params")
    // createStreaming is invoked when generateContent is called, outside the flow, while subscribe
    // below runs only once the returned flow is collected.
    val streamResponse = client.messages().createStreaming(params)
    // The assembler is created per collection, so token counts and open content blocks are never
    // shared between two collections of this flow.
    return callbackFlow {
      val assembler = ResponseAssembler()
      // One event can yield zero or more Content values, because the assembler returns a list for
      // each event and each element is sent separately.
      streamResponse.subscribe(
        object : AsyncStreamResponse.Handler<RawMessageStreamEvent> {
          // trySendBlocking blocks this callback thread until the channel has room, so a slow
          // collector slows delivery rather than dropping items; the send result is not checked.
          override fun onNext(value: RawMessageStreamEvent) {
            // trySendBlocking is used because onNext is not a suspending context.
            value.accept(assembler).forEach { trySendBlocking(it) }
          }

          // An empty Optional closes the channel normally, while a present error closes it with
          // that throwable so the collector sees the failure.
          override fun onComplete(error: Optional<Throwable>) {
            close(error.getOrNull())
          }
        }
      )
      // awaitClose keeps the producer alive until onComplete closes the channel or the collector
      // cancels; either way the stream response is then closed.
      awaitClose { streamResponse.close() }
    }.flowOn(Dispatchers.IO)
  }

  /**
   * Fills the builder in place and returns the same builder so it can sit inside the builder chain
   * in generateContent. Messages are added in prompt order, and roles come from the message type.
   */
  fun MessageCreateParams.Builder.encodeMessage(prompt: Prompt): MessageCreateParams.Builder {
    // allInstructions receives the whole message list together with this fixed default preamble,
    // and its result becomes the request's system field.
    this.system(
      allInstructions(
        prompt.messages,
        "\nThe assistant is embedded inside Android Studio, the IDE for developing\nAndroid applications.\n\nIt should give concise answers to very simple questions, but provide thorough responses\nto more complex and open ended questions. It adopts a tone used in the official\nAndroid developer documentation at developer.android.com.\n\nIt provides relevant code snippets where applicable. Unless otherwise requested by\nthe user, code snippets are offered in Kotlin and use the modern Jetpack libraries\nand patterns, following modern Android development practices.\n\nWhile the assistant is embedded inside the IDE, it cannot actually see the user's\ncode unless users explicitly share it with the assistant. The IDE provides settings\nthat allow the user to control whether source code is visible to the assistant.\nThe IDE also allows more fine grained privacy controls via the use of a .aiexclude\nfile.\n"
      )
    )
    // System and rule messages are skipped here, since the full list was already handed to
    // allInstructions. Model and function-call messages become assistant turns, and every other
    // kind becomes a user turn.
    prompt.messages.forEach { message ->
      when (message) {
        is Prompt.SystemMessage -> Unit
        is Prompt.RuleMessage -> Unit
        is Prompt.ModelMessage -> addAssistantMessage(makeMessage(message.chunks))
        is Prompt.FunctionCallMessage -> addAssistantMessage(makeFunctionCallMessage(message))
        is Prompt.MemoryMessage -> addUserMessage(makeMessage(message.chunks))
        is Prompt.UserMessage -> addUserMessage(makeMessage(message.chunks))
        is Prompt.FunctionResponseMessage -> addUserMessage(makeFunctionResponseMessage(message))
        is Prompt.ContextMessage -> addUserMessage(makeContextMessage(message))
      }
    }
    // Generate tools if they are provided
    if (prompt.functions.isNotEmpty()) {
      // Each Prompt.Function becomes one Anthropic Tool. Tool choice is set only inside this
      // branch, so functionCallingMode has no effect on a prompt without functions.
      for (function in prompt.functions) {
        val tool = makeTool(function)
        this.addTool(tool)
      }

      // Add tool choice
      when (prompt.functionCallingMode) {
        // AUTO lets the model decide, ANY requires some tool call, and NONE forbids tool calls
        // while still sending the tool definitions.
        Prompt.FunctionCallingMode.AUTO -> this.toolChoice(ToolChoiceAuto.builder().build())
        Prompt.FunctionCallingMode.ANY -> this.toolChoice(ToolChoiceAny.builder().build())
        Prompt.FunctionCallingMode.NONE -> this.toolChoice(ToolChoiceNone.builder().build())
      }
    }
    return this
  }


  /**
   * Text and code chunks both become plain text blocks, and blob chunks become base64 image
   * blocks. The resulting blocks keep the order of the chunks.
   */
  private fun makeMessage(messageChunks: List<Prompt.Chunk>): MessageParam.Content {
    val chunks =
      messageChunks.map {
        when (it) {
          is Prompt.TextChunk ->
            ContentBlockParam.ofText(TextBlockParam.builder().text(it.text).build())

          is Prompt.CodeChunk ->
            ContentBlockParam.ofText(TextBlockParam.builder().text(it.text).build())

          is Prompt.BlobChunk -> {
            // Currently only supports images
            if (!supportedImageMimeTypes.contains(it.mimeType)) {
              // An unsupported blob type throws from inside generateContent, before any request is
              // made.
              throw IllegalArgumentException("BlobChunk type not supported: ${it.mimeType}")
            }
            // The encoder output is ASCII, so turning the bytes into a String keeps the base64
            // text intact.
            val base64Data = Base64.getEncoder().encode(it.data)
            ContentBlockParam.ofImage(
              ImageBlockParam.builder()
                .source(
                  Base64ImageSource.builder()
                    .data(String(base64Data))
                    .mediaType(Base64ImageSource.MediaType.of(it.mimeType.toString()))
                    .build()
                )
                .build()
            )
          }
        }
      }
    return MessageParam.Content.ofBlockParams(chunks)
  }

  /**
   * The tool-use id and the tool name are both set to message.name, and
   * makeFunctionResponseMessage uses that same name as toolUseId, so a call and its result are
   * paired by function name.
   */
  private fun makeFunctionCallMessage(message: Prompt.FunctionCallMessage): MessageParam.Content {
    val functionCall =
      ToolUseBlockParam.builder()
        .id(message.name)
        .input(JsonValue.from(message.args))
        .name(message.name)
        .build()
    return MessageParam.Content.ofBlockParams(
      listOf(ContentBlockParam.ofToolUse(functionCall))
    )
  }

  /**
   * The response is sent as the tool result content of a user turn, matched to the earlier call
   * through message.name.
   */
  private fun makeFunctionResponseMessage(message: Prompt.FunctionResponseMessage): MessageParam.Content {
    val functionResponse =
      ToolResultBlockParam.builder()
        .toolUseId(message.name)
        .content(message.response)
        .build()
    return MessageParam.Content.ofBlockParams(
      listOf(ContentBlockParam.ofToolResult(functionResponse))
    )
  }

  /**
   * Convert context information into a message
   */
  private fun makeContextMessage(message: Prompt.ContextMessage): MessageParam.Content {
    // Chunks whose queryString is null add an empty line, and file context always follows after
    // one more newline. For example, chunks "a" and "b" with file context "F" give "a\nb\nF". With
    // no chunks, "\nF" is trimmed to "F".
    val contextString =
      message.chunks.joinToString("\n") { queryString(it) ?: "" } + "\n" + fileContext(message.files)
    return MessageParam.Content.ofString(contextString.trim())
  }

  /**
   * Generate an Anthropic Tool for the given function
   */
  private fun makeTool(function: Prompt.Function): Tool {

    // Both branches force additionalProperties to false in the schema, so the model may not add
    // arguments that are not declared.
    return when (val inputSchema = function.inputSchema) {
      is Prompt.InputSchema.Parameters -> {
        // Example: a required String parameter "path" described as "File" yields properties
        // {"path": {"description": "File", "type": "string"}} and required ["path"].
        val required = mutableListOf<String>()
        val properties = mutableMapOf<String, Any?>()
        inputSchema.parameters.forEach {
          val argName = it.name
          properties[argName] = it.type.convert(it.description)
          if (it.required) required.add(argName)
        }

        Tool.builder()
          .name(function.name)
          .description(function.description)
          .inputSchema(
            Tool.InputSchema.builder()
              .properties(JsonValue.from(properties))
              .required(required)
              .putAdditionalProperty("additionalProperties", JsonValue.from(false)) // force additionalProperties false
              .build()
          )
          .build()
      }

      is Prompt.InputSchema.Json -> {
        // Read input schema as json into a map
        val inputJsonAny = ObjectMappers.jsonMapper().readValue<Map<String, Any?>>(inputSchema.jsonInputSchema)

        // Extract the remaining keys so they can be passed in the additionalProperties field
        val additionalProperties = inputJsonAny.filterKeys {
          // Every top-level schema key except type, required and properties is forwarded as is.
          // For example, a "$defs" entry passes through, while an "additionalProperties" key from
          // the schema is then overwritten with false by putAdditionalProperty below.
          it !in listOf("type", "required", "properties")
        }
          .mapValues { JsonValue.from(it.value) }

        // Set additionalProperties to false
        Tool.builder()
          .name(function.name)
          .description(function.description)
          .inputSchema(
            Tool.InputSchema.builder()
              .properties(JsonValue.from(inputJsonAny["properties"]))
              .required(JsonValue.from(inputJsonAny["required"]))
              .additionalProperties(additionalProperties)
              .putAdditionalProperty("additionalProperties", JsonValue.from(false))
              .build()
          )
          .build()
      }
    }
  }

  /**
   * Recursively converts a parameter to an Anthropic tool parameter definition
   */
  private fun Prompt.FunctionParameterType.convert(description: String?): Map<String, Any?> {
    // Only the outermost call receives a description. Nested list items and object fields are
    // converted with null, so their descriptions are dropped.
    val parameter = mutableMapOf<String, Any?>()
    description?.let { parameter["description"] = it }
    // Enum maps to a plain "string" type and emits no list of allowed values.
    when (this) {
      is Prompt.FunctionParameterType.Number -> parameter["type"] = "number"
      is Prompt.FunctionParameterType.String -> parameter["type"] = "string"
      is Prompt.FunctionParameterType.Boolean -> parameter["type"] = "boolean"
      is Prompt.FunctionParameterType.Enum -> parameter["type"] = "string"
      is Prompt.FunctionParameterType.List -> {
        parameter["type"] = "array"
        parameter["items"] = this.elementType.convert(null)
      }

      is Prompt.FunctionParameterType.Object -> {
        parameter["type"] = "object"
        // Nested objects recurse field by field, and requiredFields is copied as given into
        // "required".
        parameter["properties"] = this.fields.mapValues { it.value.convert(null) }
        parameter["required"] = this.requiredFields
      }

      is Prompt.FunctionParameterType.Integer -> parameter["type"] = "integer"
    }
    return parameter
  }

  /**
   * Converts event callbacks to Content objects
   */
  internal class ResponseAssembler : RawMessageStreamEvent.Visitor<List<Content>> {

    /**
     * A single usage record is updated in place across the whole stream, and the same
     * tokenUsageMetadata object is attached to every Content this assembler emits.
     */
    val tokenUsage = MutableTokenUsageMetadata()
    val tokenUsageMetadata = tokenUsage.toMetadataMap()
    /**
     * Remembers the last non-empty stop reason seen in a message delta, for logging when the
     * message stops.
     */
    var stopReason: StopReason? = null

    override fun visitMessageStart(messageStart: RawMessageStartEvent): List<Content> {
      // The message start event supplies the initial input and output token counts.
      val usage = messageStart.message().usage()
      tokenUsage.update(usage.inputTokens(), usage.outputTokens())
      return emptyList()
    }

    override fun visitMessageDelta(messageDelta: RawMessageDeltaEvent): List<Content> {
      val usageDelta = messageDelta.usage()
      // Input tokens are replaced only when the delta carries them. Output tokens are added to the
      // running count: a start count of 1 plus a delta of 50 gives 51.
      val inputTokenCount = usageDelta.inputTokens().getOrNull() ?: tokenUsage.inputTokenCount
      val outputTokenCount = (tokenUsage.outputTokenCount + usageDelta.outputTokens())
      tokenUsage.update(inputTokenCount, outputTokenCount)
      messageDelta.delta().stopReason().getOrNull()?.let { stopReason = it }
      return emptyList()
    }

    override fun visitMessageStop(messageStop: RawMessageStopEvent): List<Content> {
      Logger.getInstance(AnthropicModel::class.java)
        .debug("Token usage stats: ${tokenUsage}, stopping because ${stopReason}")
      // Every stop reason, including unknown ones, yields no Content; only refusal and pause turns
      // are also logged at info level.
      return when (stopReason) {
        StopReason.END_TURN -> emptyList()
        StopReason.MAX_TOKENS -> emptyList() // todo - handle
        StopReason.STOP_SEQUENCE -> emptyList()
        StopReason.TOOL_USE -> emptyList()
        StopReason.REFUSAL -> {
          // todo - return a blocked response
          Logger.getInstance(AnthropicModel::class.java)
            .info("Stopping due to ${stopReason}")
          emptyList()
        }

        StopReason.PAUSE_TURN -> {
          // todo - return a blocked response
          Logger.getInstance(AnthropicModel::class.java)
            .info("Stopping due to ${stopReason}")
          emptyList()
        }

        else -> emptyList()
      }
    }

    /**
     * Registers a visitor for the content block that is starting
     */
    override fun visitContentBlockStart(contentBlockStart: RawContentBlockStartEvent): List<Content> {
      // Blocks are keyed by the stream's block index; a new start event for an index replaces any
      // visitor already stored under it.
      val block = contentBlockStart.contentBlock()
      contentBlockAssemblers[contentBlockStart.index()] = ContentBlockVisitor(block)
      return emptyList()
    }

    override fun visitContentBlockDelta(contentBlockDelta: RawContentBlockDeltaEvent): List<Content> {
      Logger.getInstance(AnthropicModel::class.java)
        .debug("ContentBlockDelta: ${contentBlockDelta}")
      // A delta must follow a start event for its index, otherwise this throws out of the onNext
      // callback.
      val visitor =
        contentBlockAssemblers[contentBlockDelta.index()] ?: throw IllegalStateException("No visitor for content block ${contentBlockDelta.index()}")
      return contentBlockDelta.delta().accept(visitor)
    }

    override fun visitContentBlockStop(contentBlockStop: RawContentBlockStopEvent): List<Content> {
      val visitor =
        contentBlockAssemblers[contentBlockStop.index()]
      // A stop for an unknown index yields nothing. The visitor is removed after it is assembled,
      // so the index can be reused.
      var results = visitor?.assemble() ?: emptyList()
      contentBlockAssemblers.remove(contentBlockStop.index())
      return results
    }

    /**
     * Assembles content block to return a Content object
     */
    inner class ContentBlockVisitor(private val block: RawContentBlockStartEvent.ContentBlock) :
      RawContentBlockDelta.Visitor<List<Content>> {
      /**
       * Collects partial input JSON for tool-use blocks; for other block types it stays empty.
       */
      val fragments = StringBuilder()
      /**
       * Guards assemble so a block produces its function call at most once, even if a stop event
       * repeats.
       */
      var emitted = false

      /**
       * This should only be called once ContentBlockStop is received
       */
      fun assemble(): List<Content> {
        if (emitted) {
          return emptyList()
        }
        emitted = true

        return if (block.isToolUse()) {
          val call = block.asToolUse()
          val inputJson = fragments.toString()
          // Empty input becomes an empty map, and otherwise the joined fragments are parsed as one
          // JSON object. For example, fragments {"pa and th":"a"} parse to {path=a}. Server tool
          // use blocks collect fragments too, but only tool-use blocks produce output.
          val params = when {
            inputJson.isEmpty() -> emptyMap()
            else -> {
              val objectMapper = ObjectMappers.jsonMapper()
              objectMapper.readValue(inputJson, jacksonTypeRef<MutableMap<String, Any>>())
            }
          }
          listOf(Content.FunctionCall(call.name(), params, tokenUsageMetadata = tokenUsageMetadata))
        } else {
          emptyList()
        }
      }

      override fun visitText(text: TextDelta): List<Content> {
        // Joins paragraph breaks that are followed by a lower-case letter, space or punctuation
        return if (block.isText()) {
          // Two newlines followed by a lowercase letter, space or one of ,.:; are replaced by that
          // character alone, so "foo\n\nbar" becomes "foobar". Each delta is rewritten on its own,
          // so a break split across two deltas is left as is.
          val content = "\\n\\n([a-z ,.:;])".toRegex()
            .replace(text.text(), "\$1")

          listOf(Content.TextContent(content, tokenUsageMetadata = tokenUsageMetadata))
        } else {
          emptyList()
        }
      }

      /**
       * Thinking deltas are emitted for any block type without checking it, carrying the same
       * shared usage metadata.
       */
      override fun visitThinking(thinking: ThinkingDelta): List<Content> = listOf(Content.Thought(thinking.thinking(), tokenUsageMetadata))
      override fun visitSignature(signature: SignatureDelta): List<Content> = emptyList()
      /**
       * Fragments are appended in arrival order; they form valid JSON only once the block is
       * complete.
       */
      override fun visitInputJson(inputJson: InputJsonDelta): List<Content> {
        if (block.isToolUse() || block.isServerToolUse()) {
          fragments.append(inputJson.partialJson())
        }
        return emptyList()
      }

      override fun visitCitations(citations: CitationsDelta): List<Content> = emptyList()
      override fun unknown(json: JsonValue?): List<Content> = emptyList()
    }

    /**
     * Declared after the inner class but set up during construction, so it exists before any event
     * is visited.
     */
    val contentBlockAssemblers: MutableMap<Long, ContentBlockVisitor> = mutableMapOf()

    /**
     * Events of an unrecognized type fall through to the Visitor interface's default handling.
     */
    override fun unknown(json: JsonValue?): List<Content> = super.unknown(json)
  }
}
