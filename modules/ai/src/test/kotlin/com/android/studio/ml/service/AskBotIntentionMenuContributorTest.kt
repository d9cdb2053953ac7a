/*
 * Opens a C++ file with one LSP error diagnostic and checks the AskBotIntentionAction in the
 * Alt+Enter list. It must be absent with the caret outside the error's range and present exactly
 * once inside it. Invoking it stages "Explain this error: " plus the diagnostic message. StudioBot
 * is replaced by a delegating object whose chat service only records staged prompts. The real one
 * is restored in finally.
 */
package com.android.studio.ml.service

import com.android.studio.ml.ChatBotEvent
import com.android.tools.idea.studiobot.ChatService
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.psi.PsiManager
import java.nio.file.Files
import kotlin.test.assertEquals
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.Test

/** Alt+Enter on an error offers to ask the chat about it; the question waits in the chat's query box. */
class AskBotIntentionMenuContributorTest {
  @Test
  fun `the error at the caret is staged in the chat as a question`() {
    val folder = Files.createTempDirectory("project")
    val text = "int main() {\n  int answer = \"forty-two\";\n  return answer;\n}\n"
    Files.writeString(folder.resolve("broken.cpp"), text)
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve("broken.cpp"))!!
    FileEditorManager.getInstance(project).openFile(file, true)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val message = "Cannot initialize a variable of type 'int' with an lvalue of type 'const char[10]'"
    val uri = file.toNioPath().toUri().toString()
    // The diagnostic is put straight into LspServerManager's map, keyed by the file's URI string,
    // so no language server needs to run.
    LspServerManager.getInstance(project).diagnostics[uri] =
      PublishDiagnosticsParams(uri, listOf(Diagnostic(Range(Position(1, 6), Position(1, 12)), message, DiagnosticSeverity.Error, "clang")))
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    val real = StudioBot.getInstance()
    val staged = mutableListOf<String>()
    // Every StudioBot call but chat() goes to the real service, and every ChatService call but
    // stageChatQuery goes to the real chat.
    app.replaceRegularServiceInstance(StudioBot::class.java, object : StudioBot by real {
      override fun chat(project: Project): ChatService = object : ChatService by real.chat(project) {
        override fun stageChatQuery(prompt: String, entryPoint: ChatBotEvent.EntryPoint) {
          staged += prompt
        }
      }
    })
    try {
      editor.caretModel.moveToOffset(text.indexOf("return"))
      assertEquals(emptyList(), ShowIntentionActionsHandler.availableIntentions(project, editor).filterIsInstance<AskBotIntentionAction>())

      editor.caretModel.moveToOffset(text.indexOf("answer ="))
      val ask = ShowIntentionActionsHandler.availableIntentions(project, editor).filterIsInstance<AskBotIntentionAction>().single()
      ask.invoke(project, editor, PsiManager.getInstance(project).findFile(file)!!)
      assertEquals(listOf("Explain this error: $message"), staged)
    } finally {
      // Restored even on failure, so later tests get the real service.
      app.replaceRegularServiceInstance(StudioBot::class.java, real)
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
