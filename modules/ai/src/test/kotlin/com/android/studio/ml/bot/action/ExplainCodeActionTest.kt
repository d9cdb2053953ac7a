/*
 * Runs ExplainCodeAction end to end in a real opened project. A Kotlin file is written to a
 * temporary folder and opened in an editor, with the caret inside a function body. The action is
 * then invoked with a hand-built data context. The StudioBot application service is swapped for a
 * delegate whose chat service records each displayText instead of sending it, so the test reads
 * exactly what the chat would show. The finally block restores the real service and closes the
 * project, whatever the assertion's outcome.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.ChatService
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** The editor's chat action: the declaration at the caret goes to the chat with the action's question. */
class ExplainCodeActionTest {
  @Test
  fun `the function at the caret is sent to the chat, cleaned and unindented`() {
    // Context sharing is set to AlwaysShare before the action runs, so that the file's code may go
    // into the query.
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    val folder = Files.createTempDirectory("project")
    val text = "package demo\n\nimport java.time.LocalDate\n\nclass Calc {\n    fun day(): Int {\n        return LocalDate.now().dayOfMonth\n    }\n}\n"
    Files.writeString(folder.resolve("Calc.kt"), text)
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve("Calc.kt"))!!
    FileEditorManager.getInstance(project).openFile(file, true)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    // The caret sits at the start of `return` inside day()'s body. The expected declaration is
    // therefore the function day(), not the enclosing class Calc.
    editor.caretModel.moveToOffset(text.indexOf("return"))
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    val real = StudioBot.getInstance()
    val sent = mutableListOf<String?>()
    // Only chat() is overridden, and every other StudioBot member delegates to the real instance.
    // The inner sendChatQuery keeps displayText and never forwards the prompt.
    app.replaceRegularServiceInstance(StudioBot::class.java, object : StudioBot by real {
      override fun chat(project: Project): ChatService = object : ChatService by real.chat(project) {
        override fun sendChatQuery(prompt: Prompt, entryPoint: ChatBotEvent.EntryPoint, displayText: String?) {
          sent += displayText
        }
      }
    })
    try {
      // The data context answers only PROJECT, EDITOR and VIRTUAL_FILE; any other key gets null.
      ExplainCodeAction().actionPerformed(AnActionEvent.createFromDataContext("EditorPopup", null) { id ->
        when (id) {
          CommonDataKeys.PROJECT.name -> project
          CommonDataKeys.EDITOR.name -> editor
          CommonDataKeys.VIRTUAL_FILE.name -> file
          else -> null
        }
      })
      // Exactly one query is expected. It holds the function alone, fenced as kotlin under the
      // question, with the package and import lines absent. The four spaces of class indentation
      // are removed, so `    fun day()` becomes `fun day()` while the body keeps its four spaces
      // relative to it.
      assertEquals<List<String?>>(listOf("Explain this code:\n```kotlin\nfun day(): Int {\n    return LocalDate.now().dayOfMonth\n}\n```"), sent)
    } finally {
      // The real service is restored before the project is closed, and both happen even when the
      // assertion fails.
      app.replaceRegularServiceInstance(StudioBot::class.java, real)
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
