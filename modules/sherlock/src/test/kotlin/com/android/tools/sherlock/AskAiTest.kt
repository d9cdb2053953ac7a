package com.android.tools.sherlock

import com.android.studio.ml.bot.BotToolWindowService
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.sherlock.common.ai.perfetto.PerfettoAiService
import com.android.tools.sherlock.common.ai.perfetto.StudioBotPerfettoAiService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.Collections
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Ask AI: with the Gemini flag on (the shipped level), the trace viewer's AI service hands the prompt to the AI assistant's chat. */
class AskAiTest {
  @Test
  fun `Ask AI sends the prompt with the trace's path to the assistant's chat while the assistant is available`(): Unit = runBlocking {
    val project = ProjectImpl(createTempDirectory(), ApplicationManager.getApplication() as ApplicationImpl)
    // The chat tool window is not built: its service records what the chat is asked.
    val sent = Collections.synchronizedList(mutableListOf<Pair<Prompt, String>>())
    val chat = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BotToolWindowService::class.java)) { _, method, args ->
      if (method.name == "sendQuery") sent += args[0] as Prompt to args[1] as String
      if (method.name == "toString") "chat" else null
    } as BotToolWindowService
    project.replaceRegularServiceInstance(BotToolWindowService::class.java, chat)

    val service = assertIs<StudioBotPerfettoAiService>(PerfettoAiService.getInstance(project))
    withTimeout(30_000) { service.availability.first { it } }
    service.analyzeTrace("Find frozen frames", "/traces/a.perfetto-trace")

    val (prompt, shown) = sent.single()
    assertIs<Prompt.UserMessage>(prompt.messages.last())
    assertEquals("Analyze Perfetto Trace: Find frozen frames. The trace file is available at: /traces/a.perfetto-trace", shown)
    // Once the project closes, its scope ends and the service is no longer available.
    Disposer.dispose(project)
    withTimeout(30_000) { service.availability.first { !it } }
  }
}
