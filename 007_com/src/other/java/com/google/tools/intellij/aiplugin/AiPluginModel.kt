/*
 * Implements the Model interface by sending a chat prompt to the backend and turning the reply
 * into a flow of Content items. generateContent answers one sample query with a canned reply; any
 * other prompt gets a request built inside a callbackFlow, which then takes the blocking path (one
 * TextContent) or the streaming path (converted chunks plus an optional trailing message carrying
 * actions), chosen by a setting. Both paths stop output with CitationBlockingException when
 * RecitationUtils rejects the citations, and both update RAG and network status services.
 * Analytics from createChatMetadata ride in each item under the "SML_METADATA" key. The streaming
 * path shares mutable locals across its onEach, map and onCompletion stages; the
 * fileChangeMetadata list is passed to toContent and its size is checked against the diff block
 * count at the end.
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
import com.google.tools.intellij.aiplugin.network.NetworkStatusService
import com.google.tools.intellij.aiplugin.recitation.RecitationUtils
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.util.MarkdownUtil
import com.google.tools.intellij.aiplugin.util.rag.RagStatusState
import com.intellij.openapi.components.service
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

@Suppress("UnstableApiUsage")
class AiPluginModel : Model {
  internal val backendLogger = GeminiBackendLogger.INSTANCE
  /**
   * HTML escaping is disabled so characters such as < and > stay literal in serialized JSON.
   */
  internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
  /**
   * Keyed by the sample query text; generateContent matches the last message's query string
   * exactly.
   */
  private val hardcodedResponses = mapOf(
    SmlIjBundle.message("aiplugin.timeline.emptyState.sampleQuery4")
    to SmlIjBundle.message("aiplugin.timeline.emptyState.sampleQuery4.answer")
  )

  override fun config(): ModelConfig {
    return ModelConfig(null, null, emptySet(), 21000, 6000, false, true, 35, null)
  }

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> {
    // A match returns at once, without building a request, reading the tool config or calling the
    // backend.
    if (hardcodedResponses.containsKey(prompt.lastMessage().queryString())) {
      return hardcodedResponse(hardcodedResponses.getValue(prompt.lastMessage().queryString()))
    }

    // The as? cast yields null when the entry is missing or of another type, so a malformed entry
    // does not throw.
    val toolsConfig: AgentsToolsService.AgentsToolsConfig? =
      config.backendSpecificConfigData?.get("TOOL_CONFIG_METADATA")
        as? AgentsToolsService.AgentsToolsConfig
    // The block runs only when the flow is collected, and each generate call suspends until its
    // content has been sent. Exceptions thrown inside reach the collector as the flow's error.
    return callbackFlow {
      val req =
        generateChatRequest(prompt, toolsConfig, generator = this@AiPluginModel, config = config)
      if (shouldUseStreamingChat()) {
        generateStreamingContent(req, channel, prompt, config)
      }
      else {
        generateBlockingContent(req, channel, prompt, config)
      }
      // callbackFlow throws IllegalStateException if its block returns while the channel is still
      // open, so closing here ends the flow normally.
      channel.close()
    }
  }

  /**
   * Read on every request, so a settings change applies to the next prompt.
   */
  internal fun shouldUseStreamingChat() =
    AiPluginSettingsProvider.getInstance().useStreamingChat

  /**
   * Generate AI plugin chat content for all at once response.
   */
  internal suspend fun generateBlockingContent(
    req: GenerateChatRequest,
    channel: SendChannel<Content>,
    prompt: Prompt,
    generationConfig: GenerationConfig,
  ) {
    val (response, headers) = AiPluginApi.getInstance().generateChat(req)
    BotCommands.setLastResponse(response.toString())
    backendLogger.info("Generate chat response: $response, trace ID: ${TrackingEvent.getTraceId(headers)}")

    val ragStatusService = service<RagStatusState>()
    // A response without processing details sets the RAG status to null.
    ragStatusService.setRagStatus(response.processingDetails?.r)

    // Checked before anything is sent, so a blocked reply emits no content at all.
    if (service<RecitationUtils>().shouldBlockCitedResponse(response.citations)) {
      throw CitationBlockingException()
    }

    val markdownText = response.markdown
    val citations = service<RecitationUtils>().buildCitationsList(response.citations)
    // Response citations come first, then prompt citations; citationCount below counts only the
    // response citations.
    val allCitations = citations.toMutableList() +
                       service<RecitationUtils>().buildPromptCitationsList(response.promptCitations)
    service<NetworkStatusService>().setNetworkStatusToOk()
    // If markdown is null, the !! throws a NullPointerException and nothing is emitted. trySend
    // does not suspend, and its result is ignored.
    channel.trySend(
      Content.TextContent(
        markdownText!!,
        allCitations.toList(),
        createChatMetadata(
          projectId = req.project,
          traceId = TrackingEvent.getTraceId(headers),
          detectIntent = response.detectedIntent?.label,
          hasCodeBlock = MarkdownUtil.hasCodeBlock(markdownText),
          citationCount = citations.size,
          isStreamingChat = false,
          mentionedRemoteRepositoriesCount = req.ideContext?.remoteRepositories?.size ?: 0),
        actions = service<AgentsToolsService>().createMutatingOperations(
          prompt,
          generationConfig,
          response.agentProcessingDetails,
          response.yieldInfo,
        ),
      )
    )
  }

  /**
   * Generate AI plugin chat content for streaming response.
   */
  internal suspend fun generateStreamingContent(
    req: GenerateChatRequest,
    channel: SendChannel<Content>,
    prompt: Prompt,
    generationConfig: GenerationConfig,
  ) {
    // These locals are written by onEach and map and read in onCompletion. Stages run one after
    // another in a single collector, so no locking is used.
    var detectIntent = ""
    var traceId = ""
    var ragStatus: String? = null
    var citationCount: Int = 0
    val fullResponseText = StringBuilder()
    val fileChangeMetadata = mutableListOf<IntegrateCodeBlockMetadata.FileChange>()
    var diffBlocksCount: Int = 0
    var hasCodeBlock = false
    var mutatingActions: List<ActionItem> = listOf()
    var completeRawMarkdown = ""

    AiPluginApi.getInstance().generateStreamChat(req)
      .onEach { (response, headers) ->
        ragStatus = response.processingDetails?.r ?: ragStatus
        detectIntent = response.detectedIntent?.label ?: detectIntent
        traceId = TrackingEvent.getTraceId(headers)

        // Throwing here cancels the stream. onCompletion still runs with this cause, and the
        // exception then reaches the collector.
        if (service<RecitationUtils>().shouldBlockCitedResponse(response.citations)) {
          throw CitationBlockingException()
        }

        // Keep the raw markdown of all chunks for the final diff block count.
        completeRawMarkdown += response.markdown.orEmpty()
        // Replaced on each chunk, so only the last chunk's operations end up in the trailing
        // message.
        mutatingActions = service<AgentsToolsService>().createMutatingOperations(
          prompt,
          generationConfig,
          response.agentProcessingDetails,
          response.yieldInfo,
        )

        service<NetworkStatusService>().setNetworkStatusToOk()
      }
      .onCompletion { cause ->
        backendLogger.info("Complete generate stream chat response: $completeRawMarkdown, trace ID: $traceId")
        service<RagStatusState>().setRagStatus(ragStatus)
        if (cause is CitationBlockingException) return@onCompletion
        // Count the number of diff code blocks in the complete markdown text
        diffBlocksCount = MarkdownUtil.countCodeBlocks(completeRawMarkdown, "diff")
        // If the number of file changes parsed from the complete markdown matches the number of
        // returned diff code blocks, display the accept all button.
        val acceptChangesButton =
          if (service<FeatureFlagsService>().structuredCodeEditsEnabled() &&
              fileChangeMetadata.isNotEmpty() &&
              fileChangeMetadata.size == diffBlocksCount) {
            // The lambda captures the shared list and the full markdown, so a click applies every
            // recorded change.
            ActionItem.Button(SmlIjBundle.message("aiplugin.actions.acceptAllChanges.text")) {
              acceptAllChangesAction(fileChangeMetadata, completeRawMarkdown)
            }
          }
          else {
            null
          }

        // hasCodeBlock and citationCount here hold the values last set by the map stage.
        val allActions = mutatingActions + listOfNotNull(acceptChangesButton)
        // Any action or any diff block makes this trailing empty message appear, even when the
        // visible reply is empty.
        if (allActions.isNotEmpty() || diffBlocksCount != 0) {
          // Add a new empty text response to the timeline along with the actions if they exist.
          // This is to make sure that:
          // 1. Accept changes button is always shown even if the response is empty.
          // 2. Diff code block are always shown even if there are no file changes.
          channel.send(
            Content.TextContent(
              text = "",
              metadata = createChatMetadata(
                projectId = req.project,
                traceId = traceId,
                detectIntent = detectIntent,
                hasCodeBlock = hasCodeBlock,
                citationCount = citationCount,
                isStreamingChat = true,
                diffCodeBlocks = diffBlocksCount,
                workspaceChanges = fileChangeMetadata.size, // number of workspace changes
                mentionedRemoteRepositoriesCount = req.ideContext?.remoteRepositories?.size ?: 0
              ),
              actions = allActions,
            )
          )
        }
        // Throw exception if there is a mismatch of the number of file change metadata and code blocks.
        if (diffBlocksCount != fileChangeMetadata.size) {
          // Thrown after the trailing message was sent, so the timeline keeps it. It also fires
          // when changes exist but no diff fence was counted.
          throw MissingFileChangeException()
        }
      }
      .map { it.first }
      .toContent(fileChangeMetadata)
      .map { content ->
        when (content) {
          is Content.TextContent -> {
            // The per-chunk metadata reports diffCodeBlocks as 0, because diffBlocksCount is set
            // only at completion. workspaceChanges is the list size at that moment.
            fullResponseText.append(content.text)
            // Sticky: once any chunk has a code block, it stays true for later chunks.
            hasCodeBlock = hasCodeBlock || MarkdownUtil.hasCodeBlock(content.text)
            // Overwritten with the latest item's citation count, not summed across chunks.
            citationCount = content.citations.size
            Content.TextContent(
              content.text,
              content.citations,
              createChatMetadata(
                projectId = req.project,
                traceId = traceId,
                detectIntent = detectIntent,
                hasCodeBlock = hasCodeBlock,
                citationCount = citationCount,
                isStreamingChat = true,
                diffCodeBlocks = diffBlocksCount,
                workspaceChanges = fileChangeMetadata.size,
                mentionedRemoteRepositoriesCount = req.ideContext?.remoteRepositories?.size ?: 0
              ),
              actions = content.actions,
            )
          }
          else -> content
        }
      }
      .collect {
        // send suspends while the channel buffer is full, which slows collection of the stream.
        channel.send(it)
      }
  }

  /**
   * Builds analytics metadata with the last two ChatMetadata fields null. Only when the remote
   * repository flag is on does it fill in the mentioned count and the total remote repository
   * count. Otherwise mentionedRemoteRepositoriesCount is ignored.
   */
  internal fun createChatMetadata(
    projectId: String,
    traceId: String,
    detectIntent: String?,
    hasCodeBlock: Boolean,
    citationCount: Int,
    isStreamingChat: Boolean,
    diffCodeBlocks: Int = 0,
    workspaceChanges: Int = 0,
    mentionedRemoteRepositoriesCount: Int
  ): Map<String, Any> {
    val chatMetadata = ChatMetadata(
      projectId,
      traceId,
      detectIntent,
      hasCodeBlock,
      citationCount,
      isStreamingChat,
      diffCodeBlocks,
      workspaceChanges,
      null,
      null
    )
    val metadata = if(service<FeatureFlagsService>().isRemoteRepositoryContextSelectionEnabled()) {
        val remoteRepositoriesCount = service<RemoteRepositoryContextService>().getRemoteRepositoriesList().size
        chatMetadata.copy(
          mentionedRemoteRepositoriesCount = mentionedRemoteRepositoriesCount,
          remoteRepositoriesCount = remoteRepositoriesCount
        )
    } else {
      chatMetadata
    }

    return mapOf("SML_METADATA" to SmlMetadata(
      1,
      metadata = metadata))
  }

  private fun hardcodedResponse(response: String): Flow<Content> {
    // The canned reply is a single TextContent with metadata from SmlMetadata given only its first
    // argument, so it carries no chat analytics.
    return flowOf(Content.TextContent(response, metadata = mapOf("SML_METADATA" to SmlMetadata(1))))
  }
}
