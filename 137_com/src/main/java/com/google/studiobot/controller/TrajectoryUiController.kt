/*
 * Keeps the trajectory panel's conversation state and merges it with the model picker's state. A
 * private mutable flow holds the conversation list, the current conversation and a generating
 * flag. The combine step turns it into the public uiState. UI events enter through handleEvent,
 * which routes them to private handlers that update that flow or passes them on to the model
 * picker. Queries run on a coroutine scope that the controller owns and that dispose cancels.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Holds the conversation state of the trajectory UI and merges it with the model picker state. */
class TrajectoryUiController(val project: Project) : Disposable {
  private val conversationManager = ConversationManager.getInstance(project)
  /**
   * SupervisorJob keeps one failed query coroutine from cancelling the scope, so later queries and
   * the eager uiState sharing keep running.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val modelPickerController = ModelPickerController(project, scope)

  /**
   * Named arguments are evaluated in the order written. If the manager has no conversation, one is
   * created first, so the list read next already contains it and currentConversation starts
   * non-null.
   */
  private val _coreState =
    MutableStateFlow(
      TrajectoryUiState(
          currentConversation = conversationManager.getConversations().lastOrNull()
             ?: conversationManager.createConversation(AgentConfiguration.default),
          conversationList = conversationManager.getConversations(),
          isGenerating = false
      )
    )
  /**
   * Eagerly starts collecting at once. Until combine first emits, the value is the core state
   * exactly as built, with no picker state merged in.
   */
  val uiState: StateFlow<TrajectoryUiState> =
    combine(_coreState, modelPickerController.uiState) { core, modelPicker ->
        TrajectoryUiState(
            core.conversationList,
            core.currentConversation,
            core.isGenerating,
            modelPicker
        )
    }.stateIn(scope, SharingStarted.Eagerly, _coreState.value)

  fun handleEvent(event: TrajectoryEvent) {
    when (event) {
      is TrajectoryEvent.SubmitQuery -> submitQuery(event.query)
      is TrajectoryEvent.StopGeneration -> stopQuery()
      is TrajectoryEvent.CreateNewConversation -> createNewConversation()
      is TrajectoryEvent.SelectConversation -> selectConversation(event.conversation)
      is TrajectoryEvent.ModelPicker -> modelPickerController.handleEvent(event.event)
    }
  }

  private fun createNewConversation() {
    val newConv = conversationManager.createConversation(AgentConfiguration.default)
    // The list is re-read from the manager so that it includes newConv.
    _coreState.update { 
        it.copy(
            conversationList = conversationManager.getConversations(),
            currentConversation = newConv
        )
    }
  }

  private fun selectConversation(conversation: Conversation) {
    _coreState.update { it.copy(currentConversation = conversation) }
  }

  /** Sends the query to the current conversation with the selected model. */
  private fun submitQuery(query: String) {
    // The query is dropped without notice when there is no current conversation or no model is
    // selected.
    val currentConversation = _coreState.value.currentConversation ?: return
    
    val selectedModel = modelPickerController.selectedModel.value ?: return

    scope.launch {
      // The finally block clears the flag even when submission throws or the scope is cancelled
      // mid-run.
      _coreState.update { it.copy(isGenerating = true) }
      try {
        currentConversation.submitUserQuery(
             query, 
             selectedModel, 
             RunConfig(), 
             GenerationConfig.defaultForAgent()
        )
      } finally {
        _coreState.update { it.copy(isGenerating = false) }
      }
    }
  }

  /** Only clears the generating flag; the running query is not cancelled. */
  private fun stopQuery() {
    _coreState.update { it.copy(isGenerating = false) }
  }

  override fun dispose() {
    // This ends running query coroutines and the uiState sharing, so uiState stops updating after
    // dispose.
    scope.cancel()
  }

}
