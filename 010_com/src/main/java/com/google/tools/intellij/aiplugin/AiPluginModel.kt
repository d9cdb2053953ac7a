/*
 * Implements the chat Model by turning a prompt into a flow of Content from a chat backend.
 * generateContent first answers exact matches of sample queries from a fixed map. Otherwise it
 * builds a request and, depending on the streaming setting, makes either a blocking call that
 * emits one complete TextContent or a streaming call that emits one TextContent per chunk,
 * sometimes followed by an empty TextContent that carries actions. Both paths attach chat metadata
 * from createBackendSpecificData under the "SML_METADATA" key, and both update the shared
 * RagStatusState service. A blocked citation, or a mismatch between diff blocks and file changes,
 * ends the flow with an exception.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.commands.BotCommands
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatRequest
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.tools.intellij.aiplugin.analytics.ChatMetadata
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.context.RemoteRepositoryContextService
import com.google.tools.intellij.aiplugin.crescendo.AgentsToolsService
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.logs.GeminiBackendLogger
import com.google.tools.intellij.aiplugin.model.AiPluginChatModelProvider
import com.google.tools.intellij.aiplugin.network.NetworkStatusService
import com.google.tools.intellij.aiplugin.recitation.RecitationUtils
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.util.MarkdownUtil
import com.google.tools.intellij.aiplugin.util.rag.RagStatusState
import com.intellij.openapi.components.service
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

class AiPluginModel : Model {
  private val backendLogger = GeminiBackendLogger.INSTANCE
  private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

  // Canned answers for the sample queries offered in the empty state.
  private val hardcodedResponses = mapOf(
    SmlIjBundle.message("aiplugin.timeline.emptyState.sampleQuery4") to SmlIjBundle.message("aiplugin.timeline.emptyState.sampleQuery4.answer")
  )

  /**
   * The request and answer sizes the Cloud Code server takes.
   */
  override fun config() = ModelConfig(
    providerClass = AiPluginChatModelProvider.NAME,

    inputTokenLimit = 21_000,
    outputTokenLimit = 6_000,

    isThirdParty = false,
  )

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> {
    // Only the query string of the last message is compared, and it must equal a map key exactly.
    val query = prompt.lastMessage().queryString()
    if (hardcodedResponses.containsKey(query)) return hardcodedResponse(hardcodedResponses.getValue(query))

    // A missing "TOOL_CONFIG_METADATA" entry, or one of another type, yields null rather than an
    // error.
    val metadata = config.backendSpecificConfigData?.get("TOOL_CONFIG_METADATA") as? AgentsToolsService.AgentsToolsConfig

    // The request is built inside callbackFlow, so nothing is sent until the flow is collected,
    // and each collection sends its own request.
    return callbackFlow {
      val req = createGenerateChatRequest(prompt, metadata, config)
      if (shouldUseStreamingChat()) {
        generateStreamingContent(req, channel, prompt, config)
      } else {
        generateBlockingContent(req, channel, prompt, config)
      }
      // close ends the flow once the response has been sent, so the awaitClose that follows
      // returns at once instead of suspending.
      close()
      awaitClose()
    }
  }

  private fun hardcodedResponse(response: String): Flow<Content> {
    // The canned answer is emitted as a single TextContent without any request being made, and its
    // metadata is a fixed SmlMetadata rather than one built from chat metadata.
    return flowOf(Content.TextContent(response = response, metadata = mapOf("SML_METADATA" to SmlMetadata(1L))))
  }

  /** Whether the plugin should use the streaming chat endpoint. */
  private fun shouldUseStreamingChat(): Boolean {
    return AiPluginSettingsProvider.getInstance().useStreamingChat
  }

  private suspend fun generateBlockingContent(
    req: GenerateChatRequest,
    channel: SendChannel<Content>,
    prompt: Prompt,
    generationConfig: GenerationConfig,
  ) {
    // Suspends until the whole response arrives; any exception from generateChat fails the flow
    // before anything is sent.
    val (response, responseHeaders) = AiPluginApi.getInstance().generateChat(req)

    BotCommands.lastResponse = response.toString()
    backendLogger.info("Generate chat response: $response, trace ID: ${TrackingEvent.getTraceId(responseHeaders)}")

    // RagStatusState is overwritten on every blocking response, including with null when
    // processingDetails is absent.
    service<RagStatusState>().apply {
      ragStatus = response.processingDetails?.r
    }

    // This check runs before anything is sent or the network status is reset, so a blocked
    // response ends the flow with CitationBlockingException and no content.
    if (service<RecitationUtils>().shouldBlockCitedResponse(response.citations)) {
      throw CitationBlockingException()
    }

    val responseText = response.markdown
    val citations = service<RecitationUtils>().buildCitationsList(response.citations)
    // Prompt citations are appended after the response citations, but citationCount below counts
    // only the response citations: 2 response citations and 1 prompt citation show 3 citations
    // with a count of 2.
    val allCitations = citations.toMutableList() + service<RecitationUtils>().buildPromptCitationsList(response.promptCitations)
    service<NetworkStatusService>().setNetworkStatusToOk()

    // markdown is required here, so a response without it fails with a NullPointerException. This
    // is the only element sent before the channel is closed.
    channel.trySend(Content.TextContent(
      response = responseText!!,
      citations = allCitations.toList(),
      metadata = createBackendSpecificData(
        projectId = req.project,
        traceId = TrackingEvent.getTraceId(responseHeaders),
        detectIntent = response.detectedIntent?.label,
        hasCodeBlock = MarkdownUtil.hasCodeBlock(responseText),
        citationCount = citations.size,
        isStreamingChat = false,
        mentionedRemoteRepositoriesCount = req.ideContext?.remoteRepositories?.size ?: 0
      ).toSmlMetadataMap(),
      actions = service<AgentsToolsService>().createMutatingOperations(
        prompt,
        generationConfig,
        response.agentProcessingDetails,
        response.yieldInfo
      )
    ))
  }

  /**
   * Emits one TextContent per streamed chunk through toContent, which receives the
   * workspace-change list. The locals below hold state across chunks and are read again in
   * onCompletion to build the closing element.
   */
  private suspend fun generateStreamingContent(
    req: GenerateChatRequest,
    channel: SendChannel<Content>,
    prompt: Prompt,
    generationConfig: GenerationConfig,
  ) {
    var detectIntent = ""
    var traceId = ""
    var ragStatus: String? = null
    var citationCount = 0
    val content = StringBuilder()
    var isCodeResponse = false
    var followUpActions: List<ActionItem> = listOf()
    var completeRawMarkdown = ""
    val allWorkspaceChanges = mutableListOf<IntegrateCodeBlockMetadata.FileChange>()
    var diffBlocksCount = 0

    AiPluginApi.getInstance().generateStreamChat(req)
      .onEach { (response, headers) ->
        traceId = TrackingEvent.getTraceId(headers)
        response.detectedIntent?.label?.let { detectIntent = it }
        response.processingDetails?.r?.let { ragStatus = it }
        // The raw markdown of all chunks is concatenated for the final log line and for counting
        // diff blocks at the end.
        completeRawMarkdown += response.markdown.orEmpty()
        // Actions are rebuilt on each chunk, so only those from the last chunk survive.
        followUpActions = service<AgentsToolsService>().createMutatingOperations(
          prompt,
          generationConfig,
          response.agentProcessingDetails,
          response.yieldInfo
        )
      }
      .onCompletion {
        // onCompletion runs once the upstream finishes, including on failure or cancellation, and
        // then publishes the last RAG status seen.
        backendLogger.info("Complete generate stream chat response: $completeRawMarkdown, trace ID: $traceId")
        service<RagStatusState>().ragStatus = ragStatus
        diffBlocksCount = MarkdownUtil.countCodeBlocks(completeRawMarkdown, "diff")
        // Each changed file maps to its language id, or to its file type name when the type is not
        // a language file type. Duplicates are dropped, so three changes in files of one language
        // yield one entry.
        val language = allWorkspaceChanges.map { change ->
          val fileType = FileTypeManager.getInstance().getFileTypeByFileName(change.filePath)
          (fileType as? LanguageFileType)?.language?.id ?: fileType.name
        }.distinct().joinToString(",")

        val chatMetadata = createBackendSpecificData(
          projectId = req.project,
          traceId = traceId,
          detectIntent = detectIntent,
          hasCodeBlock = isCodeResponse,
          citationCount = citationCount,
          isStreamingChat = true,
          diffCodeBlocks = diffBlocksCount,
          workspaceChanges = allWorkspaceChanges.size,
          mentionedRemoteRepositoriesCount = req.ideContext?.remoteRepositories?.size ?: 0
        )

        // Offered only when every diff block in the response has a matching file change.
        val acceptChangesAction =
          if (service<FeatureFlagsService>().structuredCodeEditsEnabled() && allWorkspaceChanges.isNotEmpty() && allWorkspaceChanges.size == diffBlocksCount)
            // Requires the structured-edits flag and at least one change. For example, 2 diff
            // blocks with 2 file changes get the button, while 2 blocks with 1 change do not. The
            // button captures the full markdown, language list and metadata computed above.
            ActionItem.Button(SmlIjBundle.message("aiplugin.actions.acceptAllChanges.text")) {
              acceptAllChanges(allWorkspaceChanges, completeRawMarkdown, language, chatMetadata)
            }
          else null

        val allActions =
          followUpActions +
            listOfNotNull(acceptChangesAction)

        // The closing element has empty text and carries actions and final metadata. It is also
        // sent when diff blocks exist without any action, so the final diff count reaches the
        // consumer.
        if (allActions.isNotEmpty() || diffBlocksCount != 0) {
          channel.send(Content.TextContent(
            response = "",
            metadata = chatMetadata.toSmlMetadataMap(),
            actions = allActions))
        }

        // This runs after the closing element is sent. With 2 diff blocks and 1 change, the
        // consumer receives that element and then the flow fails with MissingFileChangeException,
        // while 0 blocks with 0 changes passes.
        if (diffBlocksCount != allWorkspaceChanges.size) {
          throw MissingFileChangeException()
        }
      }
      .map { (response, _) -> response }
      .toContent(allWorkspaceChanges)
      .map { textContent ->
        citationCount += textContent.citations.size
        // Text accumulates across chunks so that code-block detection sees fences split over
        // several chunks. Each chunk's metadata carries running totals, so chunks with 1 and then
        // 2 citations report 1 and then 3.
        content.append(textContent.response)
        isCodeResponse = MarkdownUtil.hasCodeBlock(content.toString())
        textContent.copy(
          metadata = createBackendSpecificData(
            projectId = req.project,
            traceId = traceId,
            detectIntent = detectIntent,
            hasCodeBlock = isCodeResponse,
            citationCount = citationCount,
            isStreamingChat = true,
            diffCodeBlocks = diffBlocksCount,
            workspaceChanges = allWorkspaceChanges.size,
            mentionedRemoteRepositoriesCount = req.ideContext?.remoteRepositories?.size ?: 0
          ).toSmlMetadataMap()
        )
      }
      .collect { channel.send(it) }
  }

  /**
   * Creates the chat metadata attached to a response.
   *
   * @param detectIntent - intent detected from the response
   * @param hasCodeBlock - does the response contains code blocks
   * @param citationCount - number of citations in the response
   * @param isStreamingChat - whether the response came from the streaming chat endpoint
   */
  private fun createBackendSpecificData(
    projectId: String,
    traceId: String,
    detectIntent: String?,
    hasCodeBlock: Boolean,
    citationCount: Int,
    isStreamingChat: Boolean,
    diffCodeBlocks: Int = 0,
    workspaceChanges: Int = 0,
    mentionedRemoteRepositoriesCount: Int,
  ): ChatMetadata {
    // Both remote-repository counts start as null and are filled only when remote repository
    // context selection is enabled. The candidate count is the size of the list held by
    // RemoteRepositoryContextService at call time.
    val chatMetadata = ChatMetadata(
      projectId = projectId,
      traceId = traceId,
      intentMetadataLabel = detectIntent,
      isCodeResponse = hasCodeBlock,
      citationCount = citationCount,
      isStreamingChat = isStreamingChat,
      diffCodeBlocks = diffCodeBlocks,
      workspaceChanges = workspaceChanges,
      mentionedRemoteRepositoriesCount = null,
      candidateRemoteRepositoriesCount = null,
    )
    return if (service<FeatureFlagsService>().isRemoteRepositoryContextSelectionEnabled()) chatMetadata.copy(
      mentionedRemoteRepositoriesCount = mentionedRemoteRepositoriesCount,
      candidateRemoteRepositoriesCount = service<RemoteRepositoryContextService>().getRemoteRepositoriesList().size
    ) else chatMetadata
  }

  /**
   * Wraps the metadata under "SML_METADATA", the same key the canned answer uses.
   */
  private fun ChatMetadata.toSmlMetadataMap(): Map<String, SmlMetadata> {
    return mapOf(
      "SML_METADATA" to
      SmlMetadata(
        backendSpecificData = this
      )
    )
  }
}
