package com.google.tools.aiplugin.editor.predictionservices

import com.android.studio.ml.ChatModelProvider
import com.google.tools.aiplugin.editor.prediction.EditHistory
import com.google.tools.aiplugin.editor.prediction.NextEditPredictor
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * File-level logger named after PredictionService.
 */
private val logger = Logger.getInstance(PredictionService::class.java)

private const val NOTIFICATION_GROUP = "android.next.edit.prediction.notifications"

/**
 * Keeps the edit history of the project's documents and predicts the next edit on request, one command at a time in
 * the order they were sent; each prediction is told to [events] as Initiated, then Success or Fail.
 */
@Service(Service.Level.PROJECT)
class PredictionService(val project: Project, val cs: CoroutineScope) {
  private val history = EditHistory()
  private val commands = Channel<PredictionCommand>(Channel.UNLIMITED)
  private val mutableEvents = MutableSharedFlow<PredictionEvent>(replay = 1, extraBufferCapacity = 64)
  val events: SharedFlow<PredictionEvent> = mutableEvents
  /** The service predicts itself: its [events] are what the status bar widget reads as the predictor's. */
  val predictor: PredictionService get() = this
  private val paused = MutableStateFlow(false)
  /** While true (set from the status bar widget's menu), no prediction is made. */
  val isPaused: StateFlow<Boolean> = paused

  fun setPaused(value: Boolean) {
    paused.value = value
  }

  init {
    cs.launch { for (command in commands) handle(command) }
  }

  /** Records [change] in the history. */
  fun update(change: com.google.tools.aiplugin.editor.prediction.DocumentChange) {
    commands.trySend(PredictionCommand.UpdateHistory(change))
  }

  /** Predicts the next edit of the last edited document. */
  fun predict() {
    commands.trySend(PredictionCommand.Predict)
  }

  private suspend fun handle(command: PredictionCommand) {
    when (command) {
      is PredictionCommand.UpdateHistory -> history.addChange(command.change)
      PredictionCommand.Predict -> {
        if (paused.value) return
        val current = history.history
        if (current == null) {
          mutableEvents.emit(PredictionEvent.Fail("No edit to predict from."))
          return
        }
        mutableEvents.emit(PredictionEvent.Initiated())
        try {
          mutableEvents.emit(PredictionEvent.Success(NextEditPredictor(StudioPredictionModel(project, model())).predict(current)))
        } catch (e: Exception) {
          logger.warn("Next edit prediction failed", e)
          mutableEvents.emit(PredictionEvent.Fail(e.message ?: e.toString()))
        }
      }
    }
  }

  /** The first model that a registered model provider offers. */
  private suspend fun model() =
    ChatModelProvider.fetchModelsByProvider().firstNotNullOfOrNull { (provider, models) ->
      models.firstNotNullOfOrNull { config -> config.id?.let { ChatModelProvider.model(provider, it) } }
    } ?: error("No model provider offers a model (Settings, model providers).")

  companion object {
    fun getInstance(project: Project): PredictionService = project.service()
  }
}
