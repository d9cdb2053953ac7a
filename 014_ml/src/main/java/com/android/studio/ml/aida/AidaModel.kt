/*
 * Implements the Model interface on top of the AIDA gRPC service. generateContent streams a
 * conversation as a Flow, and generateCode waits for one generate-code response. Each entry point
 * first takes a slot from an hourly limiter, builds the proto through AidaProtoUtils, logs a
 * reduced copy and sends it on the async stub with a deadline. Replies become Content through
 * AidaResponseConverter, and stream errors surface as the studiobot StatusRuntimeException.
 * Conversations and code generations draw on separate limiters.
 */
package com.android.studio.ml.aida

import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import aida.io.grpc.stub.StreamObserver
import com.android.studio.ml.ModelError
import com.android.studio.ml.metrics.SessionIdProvider
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.studio.ml.prompting.systemMessage
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.FileWithSelection
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.labs.aida.proto.DoConversationRequest
import com.google.labs.aida.proto.DoConversationResponse
import com.google.labs.aida.proto.Fact
import com.google.labs.aida.proto.GenerateCodeRequest
import com.google.labs.aida.proto.GenerateCodeResponse
import com.google.labs.aida.proto.ResponseMetadata
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import org.jetbrains.annotations.TestOnly
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/** The maximum number of characters allowed in a single `context_file`. */
const val MAX_CHARS_PER_CONTEXT_FILE = 12_000

/**
 * Any throwable other than an aida gRPC StatusRuntimeException becomes UNKNOWN, so callers only
 * handle the studiobot exception type.
 */
internal fun Throwable.asStatusRuntimeException(): StatusRuntimeException {
  return (this as? aida.io.grpc.StatusRuntimeException)?.let { toRpcStatusRuntimeException(it) }
    ?: StatusRuntimeException(Status.UNKNOWN)
}

class AidaModel(private val rateLimits: RateLimits = com.android.studio.ml.aida.rateLimits) :
  Model {

  /**
   * Both limits are read once, at construction. Both generateCode paths share the generations
   * limiter.
   */
  private val conversationRateLimiter = HourlyRateLimiter(rateLimits.conversationsPerHour)
  private val generationsRateLimiter = HourlyRateLimiter(rateLimits.generationsPerHour)

  /**
   * Each deadline is read when a request is sent, so a test that changes it affects only requests
   * started afterwards.
   */
  var chatStreamDeadline: Duration = CHAT_STREAM_DEADLINE
    @TestOnly set

  var generateDeadline: Duration = GENERATE_DEADLINE
    @TestOnly set

  internal val logger = Logger.getInstance(AidaModel::class.java)

  private fun logConversationRequest(conversationRequest: DoConversationRequest) {
    // The log holds the number of history entries instead of their text.
    val reqWithoutHistory =
      DoConversationRequest.newBuilder(conversationRequest).clearHistoricalContexts().build()
    val history =
      when {
        conversationRequest.historicalContextsCount > 0 ->
          "${conversationRequest.historicalContextsCount} entries in history"
        else -> "no history"
      }
    logger.info("conversation request ($history) : ${AidaProtoUtils.textProto(reqWithoutHistory)}")
  }

  private fun logGenerateCodeRequest(generateCodeRequest: GenerateCodeRequest) {
    // History and context files are cleared, then each file is added back, with full content
    // replaced by a placeholder only where the file has it; the file's other fields are logged as
    // they are.
    val builder =
      GenerateCodeRequest.newBuilder(generateCodeRequest).clearGenerationHistory().clearContextFiles()
    for (file in generateCodeRequest.contextFilesList) {
      val fileBuilder =
        GenerateCodeRequest.ContextFile.newBuilder(file)
      if (file.hasFullContent()) {
        fileBuilder.setFullContent("<removed from logs>")
      }
      builder.addContextFiles(fileBuilder)
    }
    val reqWithoutHistory = builder.build()
    logger.info(
      "generateCode request(historyCount = ${generateCodeRequest.generationHistoryCount}): ${AidaProtoUtils.textProto(reqWithoutHistory)}"
    )
  }

  internal fun logGenerateCodeResponse(generateCodeResponse: GenerateCodeResponse) {
    // Inference option metadata is dropped, and the log gives the sample count instead of the
    // samples.
    val cleanMetadata: ResponseMetadata =
      ResponseMetadata.newBuilder(generateCodeResponse.metadata).clearInferenceOptionMetadata().build()
    logger.info(
      "generateCode response metadata (samplesCount = ${generateCodeResponse.samplesCount}): ${AidaProtoUtils.textProto(cleanMetadata)}"
    )
  }

  internal fun logConversationResponse(response: DoConversationResponse, hideGenerated: Boolean) {
    // When the converter reports hideGenerated, only a placeholder is logged; otherwise the model
    // id is logged as its hash code.
    if (hideGenerated) {
      logger.info("model response: <replace>")
    } else {
      val modelId = "${response.metadata.inferenceOptionMetadata.modelId.hashCode()}"
      val rpcId = response.metadata.rpcGlobalId
      val experiments = response.metadata.serverExperimentIdsList.joinToString(", ")
      val (lang, text) =
        when (response.outputChunkCase) {
          DoConversationResponse.OutputChunkCase.CODE_CHUNK ->
            (response.codeChunk.inferenceLanguage?.name ?: "unknown") to response.codeChunk.code
          DoConversationResponse.OutputChunkCase.TEXT_CHUNK ->
            "text" to response.textChunk.text
          else -> "not-code-or-text" to ""
        }
      logger.info(
        "model-id: $modelId, rpc-id: $rpcId, response lang: $lang, experiments: [$experiments]"
      )
      logger.info("response: $text")
    }
  }

  override fun config(): ModelConfig {
    return ModelConfig(
      providerClass = "com.android.studio.ml.AidaModel",
      supportedBlobTypes = setOf(MimeType.JPEG, MimeType.PNG),
      inputTokenLimit = 8192,
      outputTokenLimit = 2048,
      isThirdParty = false,
      supportsFunctionCalling = true,
    )
  }

  /**
   * The current file's fact tells the model how its text is marked: no hint without a selection,
   * the caret for an empty selection, selection tags otherwise. Any other file is described as not
   * open. trim() removes the leading newline and the trailing spaces.
   */
  private fun Prompt.ContextFile.toFact(): Fact {
    val str =
      if (isCurrentFile) {
        val fileSelection = selection
        // Tells the model how the selection or caret is marked in the file text
        val selectionHint =
          when {
            fileSelection == null -> ""
            fileSelection.isEmpty -> "The caret position is marked by <caret>."
            else -> "The current selection is marked by <selection> </selection>."
          }
        val openDocumentTrimIndent =
          ("\nCurrent file name: ${virtualFile.name}.\nFile contents:\n$selectionHint\n```\n" +
              "${getFileTextWithMarkers(virtualFile, fileSelection)}\n```\n          ")
            .trim()
        openDocumentTrimIndent
      } else {
        val notOpenFileTrimIndent =
          ("\nThe file ${virtualFile.name} is not currently open.\nIts contents are:\n```\n" +
              "${getFileTextWithMarkers(virtualFile, selection)}\n```\n      ")
            .trim()
        notOpenFileTrimIndent
      }

    return str.toFact()
  }

  private fun String.toFact(): Fact = Fact.newBuilder().setText(this@toFact).build()

  /**
   * Only ContextMessage entries contribute: one fact per file across all of them, then one per
   * chunk whose queryString is non-null, so file facts always come first.
   */
  private fun getFacts(prompt: Prompt): List<Fact> {
    val contextMessages = prompt.messages.filterIsInstance<Prompt.ContextMessage>()
    val fileFacts = contextMessages.flatMap { it.files }.map { it.toFact() }
    val textFacts =
      contextMessages.flatMap { msg -> msg.chunks.mapNotNull { it.queryString()?.toFact() } }
    return fileFacts + textFacts
  }

  /**
   * A non-null legacyClientSidePrompt routes the call to legacyGenerateCode, which then uses only
   * that prompt, language and config.
   */
  @Deprecated(
    "Use transform service",
    replaceWith = ReplaceWith("ModelProvider.transformService")
  )
  override suspend fun generateCode(
    userQuery: String,
    fileContext: FileWithSelection?,
    language: String,
    config: GenerationConfig,
    history: Prompt?,
    legacyClientSidePrompt: Prompt?,
    isTransformUseCase: Boolean
  ): List<Content> {
    if (legacyClientSidePrompt != null) {
      return legacyGenerateCode(legacyClientSidePrompt, language, config)
    }

    // When the limit is used up, the call returns an empty list without sending a request.
    if (!generationsRateLimiter.acquire()) {
      logger.warn("generateCode exceeded rate limit")
      return emptyList()
    }

    val generateRequest =
      AidaProtoUtils.generateRequest(
        userQuery,
        language,
        fileContext,
        config,
        history,
        SessionIdProvider.sessionId,
        isTransformUseCase
      )

    logGenerateCodeRequest(generateRequest)

    // Bridges the callback stub to a suspend call. The first onNext completes the deferred, and
    // complete ignores any later response. onError completes it exceptionally, so await rethrows
    // the converted status exception.
    val generateCodeResponse =
      withContext(Dispatchers.IO) {
        val deferred = CompletableDeferred<GenerateCodeResponse>()
        AidaEndpoint.instance.asyncStub
          .withDeadlineAfter(generateDeadline.inWholeMilliseconds, TimeUnit.MILLISECONDS)
          .generateCode(
            generateRequest,
            object : StreamObserver<GenerateCodeResponse> {
              override fun onNext(response: GenerateCodeResponse) {
                logGenerateCodeResponse(response)
                deferred.complete(response)
              }

              override fun onError(t: Throwable) {
                // In unit-test mode only the message is logged, without the stack trace.
                if (ApplicationManager.getApplication().isUnitTestMode) {
                  logger.warn("generateCode exception: " + t.message)
                } else {
                  logger.warn("generateCode exception:", t)
                }
                deferred.completeExceptionally(t.asStatusRuntimeException())
              }

              override fun onCompleted() {
                // no-op
              }
            }
          )
        deferred.await()
      }

    val converter = AidaResponseConverter()
    return converter.toModelContent(generateCodeResponse)
  }

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> {
    // Throws before any flow is built. AidaErrorHandler maps the CLIENT_SIDE_RATE_LIMIT status and
    // its message back to ClientSideRateLimit.
    if (!conversationRateLimiter.acquire()) {
      logger.warn("Exceeded Studio Bot rate limit")
      val error = ModelError.ClientSideRateLimit(rateLimits.conversationsPerHour)
      throw StatusRuntimeException(Status.CLIENT_SIDE_RATE_LIMIT, error.message)
    }

    // A missing system message gives an empty preamble.
    val message = prompt.systemMessage()
    val preamble = message?.queryString() ?: ""
    val currentMessage = prompt.lastMessage()

    // Example: for [System, Context, User1, Model1, User2], dropLast removes User2 and the filter
    // leaves [User1, Model1] as history.
    val chatHistory =
      prompt.messages
        .dropLast(1)
        // Context messages are sent separately as facts, and system messages are contained in
        // the preamble
        .filter { it !is Prompt.ContextMessage && it !is Prompt.SystemMessage }

    // Add files and other knowledge into the facts list of the request.
    val facts = getFacts(prompt)
    val requiredFunctions = prompt.functions
    val conversationRequest =
      AidaProtoUtils.conversationRequest(
        config,
        preamble,
        chatHistory,
        currentMessage,
        facts,
        requiredFunctions,
        SessionIdProvider.sessionId
      )

    logConversationRequest(conversationRequest)

    // The request is sent only when the flow is collected, and again on each collection. Converted
    // chunks go downstream, and a null conversion is skipped. Completion closes the channel
    // normally and an error closes it with the converted exception. awaitClose keeps the producer
    // alive until then, and flowOn runs it on Dispatchers.IO.
    return callbackFlow {
      AidaEndpoint.instance.asyncStub
        .withDeadlineAfter(chatStreamDeadline.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .doConversation(
          conversationRequest,
          object : StreamObserver<DoConversationResponse> {
            // One converter serves the whole stream, and its hideGenerated value is read before
            // each chunk is logged.
            val converter = AidaResponseConverter()

            override fun onNext(response: DoConversationResponse) {
              logConversationResponse(response, converter.hideGenerated)
              // Each chunk's experiment ids replace the stored ones; with no updater instance the
              // step is skipped.
              AidaExperimentUpdater.instance?.updateDoConversationExperiments(response)
              // trySend fails on a closed channel or a full buffer, and getOrThrow then throws
              // inside the gRPC callback.
              converter.toModelContent(response)?.let { trySend(it).getOrThrow() }
            }

            override fun onError(t: Throwable) {
              if (ApplicationManager.getApplication().isUnitTestMode) {
                logger.warn("model exception: " + t.message)
              } else {
                logger.warn("model exception:", t)
              }
              close(t.asStatusRuntimeException())
            }

            override fun onCompleted() {
              close()
            }
          }
        )

      awaitClose()
    }
      .flowOn(Dispatchers.IO)
  }

  /**
   * generateCode delegates here before taking a slot, so a legacy call uses one generation slot,
   * not two. The result is each sample's raw generation string, with no converter and no response
   * logging.
   */
  private suspend fun legacyGenerateCode(
    prompt: Prompt,
    language: String,
    config: GenerationConfig
  ): List<Content.TextContent> {

    if (!generationsRateLimiter.acquire()) {
      logger.warn("generateCode exceeded rate limit")
      return emptyList()
    }

    val generateRequest =
      AidaProtoUtils.legacyGenerateRequest(prompt, config, language, SessionIdProvider.sessionId)

    val generateCodeResponse =
      withContext(Dispatchers.IO) {
        val deferred = CompletableDeferred<GenerateCodeResponse>()
        AidaEndpoint.instance.asyncStub
          .withDeadlineAfter(generateDeadline.inWholeMilliseconds, TimeUnit.MILLISECONDS)
          .generateCode(
            generateRequest,
            object : StreamObserver<GenerateCodeResponse> {
              override fun onNext(response: GenerateCodeResponse) {
                deferred.complete(response)
              }

              override fun onError(t: Throwable) {
                if (ApplicationManager.getApplication().isUnitTestMode) {
                  logger.warn("generateCode exception: " + t.message)
                } else {
                  logger.warn("generateCode exception:", t)
                }
                deferred.completeExceptionally(t.asStatusRuntimeException())
              }

              override fun onCompleted() {
                // no-op
              }
            }
          )
        deferred.await()
      }

    // One text content per sample, in the order the service returns them; a response with no
    // samples gives an empty list.
    return generateCodeResponse.samplesList.map { Content.TextContent(it.generationString) }
  }
}
