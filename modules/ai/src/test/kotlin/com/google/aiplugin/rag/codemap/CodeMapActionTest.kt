/*
 * Writes a small Kotlin file into a temporary project, opens it in an editor, runs the registered
 * CodeMapAction with a hand-built event, and captures standard output to check the printed dialog
 * text. The event's data context answers only the project and editor keys; every other key gets
 * null. Output is redirected just before the action runs and restored in finally, so a failing
 * action still leaves System.out intact for later tests.
 */
package com.google.aiplugin.rag.codemap

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Code Map on the open Kotlin file: its classes and the signatures of their functions, nested, in one dialog. */
class CodeMapActionTest {
  @Test
  fun `the code map lists the file's classes and function signatures`() {
    // toRealPath resolves any symbolic links in the temporary path, so the project path and the
    // file looked up below name the same location.
    val folder = Files.createTempDirectory("codemap").toRealPath()
    Files.writeString(
      folder.resolve("Greeter.kt"),
      "package demo\n\nclass Greeter {\n  fun greet(name: String): String = \"Hi \$name\"\n\n  class Inner {\n    fun reset() {}\n  }\n}\n\nfun main() {}\n",
    )
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve("Greeter.kt"))!!
    FileEditorManager.getInstance(project).openFile(file, true)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val event = AnActionEvent.createFromDataContext("EditorPopup", null) { id ->
      when (id) {
        CommonDataKeys.PROJECT.name -> project
        CommonDataKeys.EDITOR.name -> editor
        else -> null
      }
    }
    val printed = ByteArrayOutputStream()
    val out = System.out
    System.setOut(PrintStream(printed, true))
    try {
      ActionManager.getInstance().getAction("CodeMapAction")!!.actionPerformed(event)
    } finally {
      System.setOut(out)
    }
    // The file-level function main is listed under GreeterKt before class Greeter, and nesting
    // adds two spaces per level, so reset, inside Inner inside Greeter, is indented by four.
    val expected =
      "dialog: Code Map\npackage demo\n\nclass GreeterKt\n  fun main()\nclass Greeter\n  fun greet(name: String): String\n  class Inner\n    fun reset()\n"
    // Containment rather than equality lets other output printed during the action pass; the whole
    // capture is the failure message.
    assertTrue(expected in printed.toString(), printed.toString())
    ProjectManager.getInstance().closeProject(project)
  }
}
