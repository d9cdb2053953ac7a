package com.android.studio.ml.bot

import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.FileUsage
import com.android.tools.idea.studiobot.Model
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.TimeSource
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

// The steps of one chat or agent turn (converseAndPersistOnIo): what is done with each part of the model's answer as it
// streams, at its end, and on its failure.

/** Ends a turn that cannot reach the model: [error] under the query, then the end of the answer. */
internal suspend fun emitError(
  request: SmlConversation.Request,
  error: ModelError,
  conversationFlow: MutableSharedFlow<SmlConversation>,
  session: Session,
) {
  for (chunk in listOf(
    SmlConversation.ErrorChunk(request.conversationId, error, SmlMetadata.NONE),
    SmlConversation.EndOfMessage(request.conversationId, SmlMetadata.NONE),
  )) {
    conversationFlow.emit(chunk)
    session.addEntry(chunk)
  }
}

/** What an agent run reports back: the tokens its model calls used, added to the session's count. */
internal fun agentInvocationHook(session: Session): (Long) -> Unit = { tokens ->
  session.sessionInfo.totalTokenCount += tokens
}

/**
 * Takes in what a part of the model's answer carries besides its text: the answer's metadata (the model that gave
 * it, and the metadata the back end sends as "SML_METADATA"), its citations and actions, and in chat mode the tokens
 * it used (in agent mode the agent reports them). Gives the files used so far.
 */
internal fun llmFlowHandler(
  response: Content,
  currentMetadata: MutableStateFlow<SmlMetadata>,
  model: Model,
  session: Session,
  agent: Agent,
  citations: MutableSet<Citation>,
  fileUsage: FileUsage,
  actions: MutableList<ActionItem>,
  integrateCodeBlockMetadata: MutableSet<IntegrateCodeBlockMetadata>,
  responseMode: ResponseMode,
  invocationContext: InvocationContext?,
): FileUsage {
  val sent = (response as? Content.TextContent)?.metadata?.get("SML_METADATA") as? SmlMetadata
  val metadata = sent ?: currentMetadata.value
  val config = model.config()
  currentMetadata.value = if (metadata.modelId == null) metadata.copy(modelId = config.id, modelProviderId = config.providerName) else metadata
  if (response is Content.TextContent) {
    citations += response.citations
    actions += response.actions
  }
  if (responseMode == ResponseMode.Chat) {
    response.tokenUsageMetadata?.let { session.sessionInfo.totalTokenCount += it.totalTokenCount }
  }
  return fileUsage
}

/** Reports a part of the answer; gives the time to the first part (this one's, when it is the first). */
internal fun BotModelImpl.onEachChunkHandler(
  chunk: SmlConversation.ResponseChunk,
  startTime: TimeSource.Monotonic.ValueTimeMark,
  timeToFirstToken: Duration?,
  responseMode: ResponseMode,
  project: Project,
): Duration {
  val elapsed = startTime.elapsedNow()
  reportChatResponseChunk(chunk, timeToFirstToken == null, elapsed.inWholeMilliseconds, timeToFirstToken ?: elapsed, responseMode, project)
  return timeToFirstToken ?: elapsed
}

/**
 * At the end of the answer's stream: a stopped answer (this turn cancelled) gets the stopped notice and its end; a
 * complete one is reported,
 * and in agent mode followed by the summary of the files the agent changed (which the changes drawer, when shown, gets).
 */
internal suspend fun BotModelImpl.onCompletionHandler(
  cause: Throwable?,
  integrateCodeBlockMetadata: Set<IntegrateCodeBlockMetadata>,
  agentChangesDrawerState: AgentChangesDrawerState?,
  currentMetadata: MutableStateFlow<SmlMetadata>,
  startTime: TimeSource.Monotonic.ValueTimeMark,
  timeToFirstToken: Duration?,
  responseMode: ResponseMode,
  conversationFlow: MutableSharedFlow<SmlConversation>,
  session: Session,
  request: SmlConversation.Request,
) {
  when {
    cause is CancellationException && !currentCoroutineContext().isActive ->
      emitOnCancellation(conversationFlow, session, request.conversationId)
    cause != null -> Unit // told by onFlowErrorHandler
    else -> {
      reportChatCompletion(currentMetadata.value, startTime.elapsedNow().inWholeMilliseconds, timeToFirstToken, responseMode)
      if (responseMode == ResponseMode.Agent) {
        val changes = session.entries.value
          .filter { it.conversationId == request.conversationId }
          .filterIsInstance<SmlConversation.ToolCallResponseChunk>()
          .flatMap { it.fileChanges }
        emitAgentChangesSummary(changes, currentMetadata.value, conversationFlow, session, request.conversationId)
        // The changes drawer (when shown) reviews them: one change per file, from its text before the turn to its text now.
        agentChangesDrawerState?.let { drawer ->
          val agentChanges = changes.groupBy { it.file }.map { (file, edits) ->
            AgentChangesDrawerState.AgentChange(file, edits.first().diff.before, edits.last().diff.after, file.path.removePrefix("${drawer.project.basePath}/"))
          }
          if (agentChanges.isNotEmpty()) withContext(Dispatchers.EDT) { drawer.setChanges(agentChanges) }
        }
      }
    }
  }
}

/**
 * A failure while the answer streams: told under the answer. A stopped answer goes on being cancelled; a cancellation
 * while this turn still runs is the model's back end giving up (e.g. it cannot be reached), told as its error.
 */
internal fun BotModelImpl.onFlowErrorHandler(
  currentMetadata: MutableStateFlow<SmlMetadata>,
  errorHandler: ErrorHandler,
  conversationFlow: MutableSharedFlow<SmlConversation>,
  session: Session,
  project: Project,
  request: SmlConversation.Request,
): suspend FlowCollector<SmlConversation.ResponseChunk>.(Throwable) -> Unit = { e ->
  if (e is CancellationException && !currentCoroutineContext().isActive) throw e
  onError(e, currentMetadata.value, errorHandler, conversationFlow, session, project, request.conversationId)
}

/** Each part of the answer goes to the timeline and into the session, and is kept for the answer's end. */
internal fun responseCollector(
  responseChunks: MutableList<SmlConversation.ResponseChunk>,
  conversationFlow: MutableSharedFlow<SmlConversation>,
  session: Session,
): FlowCollector<SmlConversation.ResponseChunk> = FlowCollector { chunk ->
  responseChunks += chunk
  conversationFlow.emit(chunk)
  session.addEntry(chunk)
}
