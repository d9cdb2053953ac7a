package com.android.tools.sherlock.common.ai.perfetto

import com.android.studio.ml.ChatBotEvent
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/**
 * The trace viewer's AI service on the IDE's AI assistant: prompts go to the assistant's chat through [StudioBot], and
 * the service is available while StudioBot is (checked every [AVAILABILITY_POLL_MS] on the project's [scope]).
 */
class StudioBotPerfettoAiService(private val project: Project, scope: CoroutineScope) : BasePerfettoAiService() {
  override val availability: StateFlow<Boolean> = availabilityWhileActive(
    flow {
      while (true) {
        emit(StudioBot.getInstance().isAvailable())
        delay(AVAILABILITY_POLL_MS)
      }
    }.distinctUntilChanged().stateIn(scope, SharingStarted.Eagerly, false),
    scope,
  )

  override fun submitPrompt(prompt: String, traceFilePath: String) {
    val chatPrompt = buildPrompt(project) { userMessage { text(prompt, emptyList()) } }
    StudioBot.getInstance().chat(project).sendChatQuery(chatPrompt, ChatBotEvent.EntryPoint.OTHER_EDITOR)
  }

  private companion object {
    const val AVAILABILITY_POLL_MS = 2_000L
  }
}
