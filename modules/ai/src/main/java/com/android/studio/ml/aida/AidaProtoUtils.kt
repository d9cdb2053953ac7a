/*
 * Turns the LLM API's prompts, settings and function declarations into AIDA protocol buffers, and
 * user reactions into client events. The public builders share private helpers: options maps a
 * GenerationConfig to InferenceOptions, metadata wraps a session id, and language matches a name
 * against the Language enum. Messages become Content or GenerationChunk entries through extension
 * functions, and function parameters become JSON-schema maps serialised by one shared Gson. Client
 * events are linked to the answer's RPC through the trace id held in SmlMetadata.
 */
package com.android.studio.ml.aida

import aida.com.google.protobuf.MessageOrBuilder
import aida.com.google.protobuf.TextFormat
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformResultEvent
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.metrics.SessionIdProvider
import com.android.studio.ml.prompting.queryString
import com.google.labs.aida.proto.CompletionRequest
import com.google.labs.aida.proto.DoConversationClientEvent
import com.google.labs.aida.proto.RegisterClientEventRequest
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.FileWithSelection
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.gson.Gson
import com.google.labs.aida.proto.Content
import com.google.labs.aida.proto.DoConversationRequest
import com.google.labs.aida.proto.Fact
import com.google.labs.aida.proto.FunctionCall
import com.google.labs.aida.proto.FunctionDeclaration
import com.google.labs.aida.proto.GenerateCodeRequest
import com.google.labs.aida.proto.InferenceOptions
import com.google.labs.aida.proto.Language
import com.google.labs.aida.proto.RequestMetadata

/** Builds the AIDA service's requests from the LLM API's prompts and settings. */
object AidaProtoUtils {
  /**
   * Reused for function-call arguments and parameter schemas alike.
   */
  private val gson = Gson()

  /** One line of text format, for the log. */
  fun textProto(message: MessageOrBuilder): String = TextFormat.printer().shortDebugString(message)

  /**
   * History and current message go through toContent, so function calls and their responses keep
   * their own entities here, whereas the generate requests drop them.
   */
  fun conversationRequest(
    config: GenerationConfig,
    preamble: String,
    chatHistory: List<Prompt.Message>,
    currentMessage: Prompt.Message,
    facts: List<Fact>,
    functions: List<Prompt.Function>,
    sessionId: String,
  ): DoConversationRequest =
    DoConversationRequest.newBuilder()
      .setPreamble(preamble)
      .addAllHistoricalContexts(chatHistory.map { it.toContent() })
      .setCurrentMessage(currentMessage.toContent())
      .addAllFacts(facts)
      .addAllFunctionDeclarations(functions.map { it.toDeclaration() })
      .setOptions(options(config))
      .setMetadata(metadata(sessionId))
      .build()

  /**
   * history, when given, contributes only its user and model messages, since toGenerationChunk
   * returns null for every other kind.
   */
  fun generateRequest(
    userQuery: String,
    language: String,
    fileContext: FileWithSelection?,
    config: GenerationConfig,
    history: Prompt?,
    sessionId: String,
    isTransformUseCase: Boolean,
  ): GenerateCodeRequest {
    val builder =
      GenerateCodeRequest.newBuilder()
        .setPrompt(userQuery)
        .setLanguage(language(language))
        .addAllGenerationHistory(history?.messages.orEmpty().mapNotNull { it.toGenerationChunk() })
        .setOptions(options(config))
        .setMetadata(metadata(sessionId))
    if (fileContext != null) {
      // A null relative path becomes an empty one, so the context file is still added.
      val file = GenerateCodeRequest.ContextFile.newBuilder().setPath(fileContext.relativePath.orEmpty())
      // A transform works on the selection; other generations see the whole file.
      if (isTransformUseCase && fileContext.selectedText != null) file.setSelectedContent(fileContext.selectedText)
      else file.setFullContent(fileContext.fileContext)
      builder.addContextFiles(file)
    }
    return builder.build()
  }

  /** The whole conversation of [prompt] as generation history, its last message being the request. */
  fun legacyGenerateRequest(prompt: Prompt, config: GenerationConfig, language: String, sessionId: String): GenerateCodeRequest =
    GenerateCodeRequest.newBuilder()
      .setLanguage(language(language))
      .addAllGenerationHistory(prompt.messages.mapNotNull { it.toGenerationChunk() })
      .setOptions(options(config))
      .setMetadata(metadata(sessionId))
      .build()

  /**
   * With no language on the request, the MIME type's text after its last slash is tried instead;
   * e.g. "text/kotlin" yields "kotlin", which language() then matches case-insensitively.
   */
  fun completionRequest(request: SmlCodeCompletionRequest, sessionId: String): CompletionRequest =
    CompletionRequest.newBuilder()
      .setPrefix(request.prefix)
      .setSuffix(request.suffix)
      .setCurrentFilePath(request.filePath)
      .setLanguage(language(request.language.ifEmpty { request.mimeType.toString().substringAfterLast('/') }))
      .addAllAdditionalFiles(
        request.localContextFiles.map {
          // Each context file is read whole while the request is built and decoded as UTF-8, as
          // Kotlin's String(ByteArray) does.
          CompletionRequest.AdditionalFile.newBuilder().setPath(it.file.path).setContent(String(it.file.contentsToByteArray())).build()
        }
      )
      .setMetadata(metadata(sessionId))
      .build()

  /** The rating of an answer, for the event service; tied to the answer by its RPC id. */
  fun registerChatEventRequest(feedback: ChatBotEvent.UserFeedback): RegisterClientEventRequest {
    // NotSet is sent as an unspecified sentiment rather than being left out.
    val sentiment =
      when (feedback.feedbackState) {
        MessageFeedbackModel.Rating.Upvoted -> DoConversationClientEvent.UserFeedback.Sentiment.POSITIVE
        MessageFeedbackModel.Rating.Downvoted -> DoConversationClientEvent.UserFeedback.Sentiment.NEGATIVE
        MessageFeedbackModel.Rating.NotSet -> DoConversationClientEvent.UserFeedback.Sentiment.SENTIMENT_UNSPECIFIED
      }
    val input = DoConversationClientEvent.UserFeedback.UserInput.newBuilder().addAllIssues(feedback.issues.map { it.toAidaProto() })
    val event =
      DoConversationClientEvent.newBuilder()
        .setUserFeedback(DoConversationClientEvent.UserFeedback.newBuilder().setSentiment(sentiment).setUserInput(input))
    return clientEvent(feedback.metadata, event)
  }

  /** What the user did with an answer, for the event service. */
  fun registerChatEventRequest(action: ChatBotEvent.ActionInvoked): RegisterClientEventRequest =
    clientEvent(
      action.metadata,
      DoConversationClientEvent.newBuilder()
        .setUserAction(DoConversationClientEvent.UserAction.newBuilder().setAction(action.action.name)),
    )

  /** What the user did with a transform result, for the event service. */
  fun registerGenerateCodeClientEvent(event: TransformResultEvent): RegisterClientEventRequest {
    // A result with nothing of type SmlMetadata under SML_METADATA falls back to SmlMetadata.NONE
    // instead of failing.
    val metadata = event.transformResult.metadata["SML_METADATA"] as? SmlMetadata ?: SmlMetadata.NONE
    // The reported action is the event's simple class name, e.g. Display, AcceptPart or AcceptAll,
    // so renaming those classes changes what is reported.
    val action = DoConversationClientEvent.UserAction.newBuilder().setAction(event.javaClass.simpleName)
    return clientEvent(metadata, DoConversationClientEvent.newBuilder().setUserAction(action))
  }

  /**
   * Shared by all three client events; the session id is read from SessionIdProvider at call time
   * rather than passed in.
   */
  private fun clientEvent(metadata: SmlMetadata, event: DoConversationClientEvent.Builder) =
    RegisterClientEventRequest.newBuilder()
      .setCorrespondingAidaRpcGlobalId(metadata.traceId)
      .setDoConversationClientEvent(event)
      .setMetadata(metadata(SessionIdProvider.sessionId))
      .build()

  private fun metadata(sessionId: String) = RequestMetadata.newBuilder().setSessionId(sessionId).build()

  /**
   * Candidate count is always set; temperature and max output tokens only when the config gives
   * them, so unset ones stay at the proto defaults.
   */
  private fun options(config: GenerationConfig): InferenceOptions {
    val options = InferenceOptions.newBuilder().setCandidateCount(config.candidateCount)
    config.temperature?.let { options.setTemperature(it.toDouble()) }
    config.maxOutputTokens?.let { options.setMaxOutputTokens(it) }
    return options.build()
  }

  /**
   * UNRECOGNIZED is skipped because protobuf adds it and it cannot be set; any name without a
   * match gives LANGUAGE_UNSPECIFIED.
   */
  private fun language(name: String): Language =
    Language.values().firstOrNull { it != Language.UNRECOGNIZED && it.name.equals(name, ignoreCase = true) }
      ?: Language.LANGUAGE_UNSPECIFIED

  /**
   * Model text and function calls are model turns, a call carrying its args as JSON; a function
   * response is a function turn naming its call, with the response JSON passed on as it is. Every
   * other kind of message becomes user text.
   */
  private fun Prompt.Message.toContent(): Content =
    when (this) {
      is Prompt.ModelMessage -> Content.newBuilder().setEntity(Content.Entity.MODEL).setText(queryString()).build()
      is Prompt.FunctionCallMessage ->
        Content.newBuilder()
          .setEntity(Content.Entity.MODEL)
          .setFunctionCall(FunctionCall.newBuilder().setName(name).setArgsJson(gson.toJson(args)))
          .build()
      is Prompt.FunctionResponseMessage ->
        Content.newBuilder()
          .setEntity(Content.Entity.FUNCTION)
          .setFunctionCall(FunctionCall.newBuilder().setName(name))
          .setFunctionResponseJson(response)
          .build()
      else -> Content.newBuilder().setEntity(Content.Entity.USER).setText(queryString()).build()
    }

  /**
   * Returning null drops the message through the callers' mapNotNull.
   */
  private fun Prompt.Message.toGenerationChunk(): GenerateCodeRequest.GenerationChunk? {
    val entity =
      when (this) {
        is Prompt.UserMessage -> GenerateCodeRequest.GenerationChunk.Entity.USER
        is Prompt.ModelMessage -> GenerateCodeRequest.GenerationChunk.Entity.MODEL
        else -> return null
      }
    return GenerateCodeRequest.GenerationChunk.newBuilder().setEntity(entity).setText(queryString()).build()
  }

  private fun Prompt.Function.toDeclaration(): FunctionDeclaration {
    // E.g. one required String parameter path gives {type: object, properties: {path: {type:
    // string, description: ...}}, required: [path]}.
    val schema =
      mapOf(
        "type" to "object",
        "properties" to parameters.associate { it.name to schema(it.type, it.description) },
        "required" to parameters.filter { it.required }.map { it.name },
      )
    return FunctionDeclaration.newBuilder().setName(name).setDescription(description).setParametersJson(gson.toJson(schema)).build()
  }

  /**
   * Recurses without a description for list items, enum base types and object properties, so only
   * top-level parameters carry one; an enum is its base type's schema plus an "enum" list of
   * values.
   */
  private fun schema(type: Prompt.FunctionParameterType, description: String = ""): Map<String, Any> {
    val schema: MutableMap<String, Any> =
      when (type) {
        Prompt.FunctionParameterType.String -> mutableMapOf("type" to "string")
        Prompt.FunctionParameterType.Number -> mutableMapOf("type" to "number")
        Prompt.FunctionParameterType.Integer -> mutableMapOf("type" to "integer")
        Prompt.FunctionParameterType.Boolean -> mutableMapOf("type" to "boolean")
        is Prompt.FunctionParameterType.List -> mutableMapOf("type" to "array", "items" to schema(type.elementType))
        is Prompt.FunctionParameterType.Enum -> (schema(type.type) + ("enum" to type.values)).toMutableMap()
        is Prompt.FunctionParameterType.Object ->
          mutableMapOf("type" to "object", "properties" to type.properties.mapValues { schema(it.value) }, "required" to type.required)
      }
    // An empty description is left out rather than sent as an empty field.
    if (description.isNotEmpty()) schema["description"] = description
    return schema
  }
}
