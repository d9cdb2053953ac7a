/*
 * Switches the active chat session, tracks which sessions show an agent's topic banner, and tears
 * down the timeline's coroutines and child disposables. Before a switch, each dialog step checks
 * its own condition: pending agent changes, or a response still arriving. Steps that apply can ask
 * the user to confirm once in a single dialog. Each step then runs its cleanup before the query
 * state is reset and the new session is published. Most fields are lateinit and must be set before
 * these methods run.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.QueryAttachmentPreparer
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.google.aiplugin.agents.Agent
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.OkCancelDialogBuilder
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal open class ComposeTimelineControllerImpl : ComposeTimelineController, Disposable {
  lateinit var queryAttachmentPreparer: QueryAttachmentPreparer
  internal lateinit var conversationCollector: ConversationCollector

  lateinit var edtDispatcher: CoroutineContext
  lateinit var defaultDispatcher: CoroutineDispatcher

  private lateinit var metricsReporter: MetricsReporter

  lateinit var scope: CoroutineScope

  /**
   * Read once when the object is built; if it is null, PendingChangesStep never applies.
   */
  override val agentChangesDrawerState: AgentChangesDrawerState? =
    AgentChangesDrawerState.instance.value

  private lateinit var conversationCollectionJob: Job
  @VisibleForTesting private val refreshActionsJob: Job? = null
  internal var issuesJob: Job? = null
  private var queryStateJob: Job? = null

  @VisibleForTesting private lateinit var queryJob: AtomicReference<Job>

  private lateinit var _cancellableQueryState: MutableStateFlow<CancellableQueryState>

  internal lateinit var currentSession: MutableStateFlow<Session?>

  private data class PinnedAgent(val agent: Agent, val sessionTopic: String?)

  /**
   * Keyed by session id; a session with no entry never shows a topic.
   */
  private lateinit var agentSessionRegistry: Map<String, PinnedAgent>

  // Key: session id, Value: dismissed
  private lateinit var sessionTopicDismissalRegistry: MutableMap<String, Boolean>

  private lateinit var _sessionTopicState: MutableStateFlow<SessionTopicState>

  /**
   * Returns false and changes nothing if the user cancels the dialog. For example, if both steps
   * apply but the changes step has its do-not-ask key stored, the dialog shows only the
   * stop-response message, yet both steps still run their cleanup once the switch is approved.
   */
  private suspend fun switchSession(session: Session?): Boolean {
    val allSwitchSessionDialogSteps =
      listOf(
        PendingChangesStep() as SwitchSessionDialogStep,
        OngoingResponseStep() as SwitchSessionDialogStep,
      )

    val switchSessionDialogSteps =
      allSwitchSessionDialogSteps.filter { step -> step.isConditionMet() }

    // By default, if there are no steps, we skip the confirmation dialog.
    // If not tests, not disabled in settings.
    var isOk = true

    if (switchSessionDialogSteps.isNotEmpty()) {
      // In unit test mode every step is dropped, so no dialog appears. A step whose do-not-ask key
      // is stored is also dropped.
      val filteredSteps =
        switchSessionDialogSteps.filter { step ->
          val isShowInTests = ApplicationManager.getApplication().isUnitTestMode

          !isShowInTests &&
            !PropertiesComponent.getInstance().getBoolean(step.doNotAskAgainKey, false)
        }

      isOk =
        if (filteredSteps.isNotEmpty()) {
          val dialogBuilder = buildConfirmationDialogOnSessionSwitch(filteredSteps)
          // The dialog must be shown on the EDT dispatcher, so the call switches to it and
          // suspends until the user answers.
          withContext(edtDispatcher) { dialogBuilder.guessWindowAndAsk() }
        } else {
          true
        }
    }

    if (!isOk) {
      return false
    }

    // Runs for every step whose condition held, including steps left out of the dialog. Pending
    // changes are handled before the ongoing response.
    switchSessionDialogSteps.forEach { it.onApprovedSwitch() }

    // The query state is reset before the new session is published, so anything watching the
    // session sees an idle query.
    _cancellableQueryState.value = CancellableQueryState.Idle.WithoutPlan
    currentSession.value = session

    return true
  }

  private fun buildConfirmationDialogOnSessionSwitch(
    switchSessionDialogSteps: List<SwitchSessionDialogStep>
  ): OkCancelDialogBuilder {
    // Each step's message is followed by a blank line, and the continue prompt comes last.
    val message = buildString {
      switchSessionDialogSteps.forEach {
        append(it.dialogMessage)
        append("\n")
        append("\n")
      }
      append(SmlBundle.message("sml.studiobot.timeline.newChat.warningDialog.continue"))
    }

    val actionName = SmlBundle.message("sml.studiobot.timeline.newChat.warningDialog.title")

    return MessageDialogBuilder.okCancel(actionName, message)
      .doNotAsk(
        object : DoNotAskOption.Adapter() {
          override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
            // Ticking the checkbox stores the do-not-ask key of every step that was in this
            // dialog, so none of them will be asked again.
            if (isSelected) {
              switchSessionDialogSteps.forEach {
                PropertiesComponent.getInstance().setValue(it.doNotAskAgainKey, true)
              }
            }
          }
        }
      )
  }

  /**
   * Returns null when the timeline has no content or no messages. It also returns null while a
   * response is arriving and the last message belongs to this conversation. If the response is for
   * another conversation, the history is returned.
   */
  private fun getModifiableConversationHistoryState(
    conversationId: String
  ): TimelineHistoryState.WithMessages? {
    val timelineState = getTimelineState().value as? TimelineState.Content ?: return null
    val historyState =
      timelineState.historyState as? TimelineHistoryState.WithMessages ?: return null
    if (timelineState.isBusyReceiving) {
      val isLastMessageForThisConversation =
        historyState.messages.lastOrNull()?.conversationId == conversationId
      if (isLastMessageForThisConversation) {
        // Not modifiable while a response to this conversation is still being received.
        return null
      }
    }

    return historyState
  }

  private fun updateSessionTopicState(session: Session) {
    val currentAgent = agentSessionRegistry[session.sessionInfo.id]
    if (currentAgent == null) {
      _sessionTopicState.value = SessionTopicState.NothingToShow
      return
    }

    // The first lookup stores false for an unseen session. The non-null assertion throws if the
    // session id is null.
    val isDismissedByUser =
      sessionTopicDismissalRegistry.getOrPut(session.sessionInfo.id!!) { false } == true

    if (isDismissedByUser) {
      _sessionTopicState.value = SessionTopicState.NothingToShow
      return
    }

    // Even for a session that has an agent and is not dismissed, nothing is shown when the agent
    // has no topic.
    _sessionTopicState.value =
      if (currentAgent.sessionTopic != null) {
        SessionTopicState.Shown(session.sessionInfo.id, currentAgent.sessionTopic)
      } else {
        SessionTopicState.NothingToShow
      }
  }

  /**
   * Jobs are cancelled before the scope, and the scope before the child disposables.
   * conversationCollectionJob and queryJob must already be set, or reading them throws.
   */
  override fun dispose() {
    conversationCollectionJob.cancel("Disposing")
    refreshActionsJob?.cancel("Disposing")
    issuesJob?.cancel("Disposing")
    queryJob.get()?.cancel("Disposing")
    queryStateJob?.cancel("Disposing")
    scope.cancel("Disposing")

    Disposer.dispose(queryAttachmentPreparer)
    Disposer.dispose(conversationCollector)
    Disposer.dispose(contextDrawerController)
  }

  /**
   * Walks the tree depth first. The cap is checked only when a directory is entered, so a
   * directory's files are added all at once and the list can pass maxFiles. For example, with
   * maxFiles 10 and 8 files collected, a directory holding 5 files brings the total to 13. Every
   * later call then logs the cap event and returns.
   */
  private fun processDirectory(allFiles: MutableList<PsiFile>, maxFiles: Int, dir: PsiDirectory) {
    if (allFiles.size >= maxFiles) {
      metricsReporter.logChatBotEvent(ChatBotEvent.FolderContextEvent(maxFiles))
      return
    }

    allFiles.addAll(dir.files)
    for (nestedDir in dir.subdirectories) {
      processDirectory(allFiles, maxFiles, nestedDir)
    }
  }

  companion object {
  }

  private inner class PendingChangesStep : SwitchSessionDialogStep {
    override val doNotAskAgainKey = "StudioBot.SwitchSessionsWithoutConfirmation.Changes"

    override val dialogMessage
      get() = SmlBundle.message("sml.studiobot.timeline.newChat.warningDialog.changesMessage")

    /**
     * Applies only when the drawer state exists and its current list of changes is not empty.
     */
    override fun isConditionMet(): Boolean =
      this@ComposeTimelineControllerImpl
        .agentChangesDrawerState
        ?.changes
        ?.value
        ?.isNotEmpty() ?: false

    override suspend fun onApprovedSwitch() {
      withContext(edtDispatcher) { cancelAllPendingChanges() }
    }
  }

  private inner class OngoingResponseStep : SwitchSessionDialogStep {
    override val doNotAskAgainKey = "StudioBot.SwitchSessionsWithoutConfirmation.StopResponse"

    override val dialogMessage
      get() = SmlBundle.message("sml.studiobot.timeline.newChat.warningDialog.stopResponseMessage")

    override fun isConditionMet(): Boolean = conversationCollector.isBusyReceiving.value

    /**
     * Cancels the query and then suspends until isBusyReceiving emits false. takeWhile ends at the
     * first false value, so this returns at once if nothing is being received.
     */
    override suspend fun onApprovedSwitch() {
      cancelQueryJob()
      // Wait until the ongoing response has stopped.
      conversationCollector.isBusyReceiving
        .takeWhile { isBusy -> isBusy }
        .flowOn(defaultDispatcher)
        .collect()
    }
  }
}
