/*
 * Shows an info line and an error line in a LogcatConsole and checks that only the error line gets
 * the "Ask Gemini" link. A click on that link stages one prompt naming the message's level, tag
 * and text. StudioBot is swapped for a delegating object that claims availability, refuses project
 * context and records staged prompts instead of sending them. The real service is put back in
 * finally.
 */
package com.android.studio.ml.logcat

import com.android.studio.ml.ChatBotEvent
import com.android.tools.idea.logcat.LogcatConsole
import com.android.tools.idea.logcat.message.LogcatHeader
import com.android.tools.idea.logcat.message.LogcatMessage
import com.android.tools.idea.studiobot.ChatService
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.time.Instant
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.Test

/** The Logcat console links "Ask Gemini" on an error line; a click stages a question about that message in the chat. */
class StudioBotFilterTest {
  @Test
  fun `clicking an error line's link asks the chat about its message`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    val real = StudioBot.getInstance()
    val staged = mutableListOf<String>()
    // `by real` forwards every call not overridden here to the real StudioBot, so only the four
    // overrides change behavior.
    app.replaceRegularServiceInstance(StudioBot::class.java, object : StudioBot by real {
      override fun isAvailable() = true
      override fun isContextAllowed(project: Project) = false
      override fun chat(project: Project): ChatService = object : ChatService by real.chat(project) {
        override fun stageChatQuery(prompt: String, entryPoint: ChatBotEvent.EntryPoint) {
          // Records each prompt so the test can compare the full list; a second click would show
          // up as a second entry.
          staged += prompt
        }
      }
    })
    try {
      fun message(level: String, tag: String, text: String) =
        LogcatMessage(LogcatHeader(level, 7, 7, "com.example.shop", tag, Instant.EPOCH), text)
      val console = LogcatConsole(project)
      // show and click run on the Swing event thread, and invokeAndWait blocks until they finish
      // before the document is read.
      SwingUtilities.invokeAndWait {
        console.show(listOf(message("I", "Shop", "started"), message("E", "AndroidRuntime", "FATAL EXCEPTION: main")))
      }
      val text = console.editor.document.text
      assertFalse("Ask Gemini" in text.lines()[0])
      SwingUtilities.invokeAndWait {
        // A click on the message text is expected to return false. Only a click inside the link
        // text, two characters in, stages a query. lastIndexOf picks the link after the error
        // line.
        assertFalse(console.click(text.indexOf("FATAL")))
        console.click(text.lastIndexOf("Ask Gemini") + 2)
      }
      // The prompt is "Explain this Logcat message: " followed by level, tag, a colon and the
      // text.
      assertEquals(listOf("Explain this Logcat message: E AndroidRuntime: FATAL EXCEPTION: main"), staged)
    } finally {
      // Put back even on failure, so later tests see the real service.
      app.replaceRegularServiceInstance(StudioBot::class.java, real)
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
