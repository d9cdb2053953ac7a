/*
 * Shows predictions directly through NextEditPredictionController and drives the editor with key
 * events dispatched as editor shortcuts, then checks the document text and the editor's suggestion
 * session. Each prediction is built from a single unified-diff hunk, with its other fields empty
 * or fixed. Showing a prediction and pressing keys both run on the Swing event thread through
 * invokeAndWait, after the editor's scroll pane has been sized by hand.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.android.studio.ml.suggestion.SuggestionSessionManager
import com.google.tools.aiplugin.editor.prediction.Diff
import com.google.tools.aiplugin.editor.prediction.Prediction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.nio.file.Files
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.time.Duration.Companion.seconds
import org.junit.jupiter.api.Test

/** A next-edit prediction shown in the editor as suggestions: Tab writes it into the file, Escape drops it. */
class NextEditSuggestionJobTest {
  private val text = "fun a() = bar(1)\nfun b() = foo(2)\nfun c() = foo(3)\n"

  @Test
  fun `Tab accepts the shown prediction and Escape rejects it`() {
    val folder = Files.createTempDirectory("project")
    val source = Files.writeString(folder.resolve("A.kt"), text)
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(source)!!
    FileEditorManager.getInstance(project).openFile(file, true)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    // The suggestion must be in view for Tab to take it, as in a window.
    layOut(editor)
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    val controller = NextEditPredictionController.getInstance(project)
    // Only the diff varies between the predictions built here; all of them target source at stamp
    // 1.
    fun prediction(diff: String) = Prediction("", source, 1, Diff.parseDiff(diff), "", 1.seconds)

    SwingUtilities.invokeAndWait { controller.show(prediction("@@ -2,1 +2,1 @@\n-fun b() = foo(2)\n+fun b() = bar(2)")) }
    // Showing has to leave the editor's session with an active suggestion, or Tab below would have
    // nothing to accept.
    assertEquals(true, SuggestionSessionManager.getInstanceOrNull(editor)?.getCurrentSession()?.hasActiveSuggestion())
    // press returns true only when an editor shortcut action handled the key.
    SwingUtilities.invokeAndWait { assertEquals(true, press(editor, KeyEvent.VK_TAB)) }
    assertEquals("fun a() = bar(1)\nfun b() = bar(2)\nfun c() = foo(3)\n", document.text)

    SwingUtilities.invokeAndWait { controller.show(prediction("@@ -3,1 +3,1 @@\n-fun c() = foo(3)\n+fun c() = bar(3)")) }
    SwingUtilities.invokeAndWait { assertEquals(true, press(editor, KeyEvent.VK_ESCAPE)) }
    assertEquals("fun a() = bar(1)\nfun b() = bar(2)\nfun c() = foo(3)\n", document.text)
    assertFalse(SuggestionSessionManager.getInstanceOrNull(editor)?.getCurrentSession()?.hasActiveSuggestion() == true)
    // Closes the project so it is not left open for later tests.
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `Shift+Right scrolls to a prediction below the view`() {
    val folder = Files.createTempDirectory("project")
    val source = Files.writeString(folder.resolve("B.kt"), (1..100).joinToString("") { "fun f$it() = foo($it)\n" })
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(source)!!, true)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    layOut(editor)
    val prediction = Prediction("", source, 1, Diff.parseDiff("@@ -90,1 +90,1 @@\n-fun f90() = foo(90)\n+fun f90() = bar(90)"), "", 1.seconds)
    SwingUtilities.invokeAndWait { NextEditPredictionController.getInstance(project).show(prediction) }
    val session = SuggestionSessionManager.getInstanceOrNull(editor)!!.getCurrentSession()!!
    SwingUtilities.invokeAndWait {
      assertFalse(session.isActiveSuggestionVisible())
      // The visibility checks and the key press share one invokeAndWait, so no other event-thread
      // work runs between them.
      assertEquals(true, press(editor, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK))
      assertEquals(true, session.isActiveSuggestionVisible())
    }
    ProjectManager.getInstance().closeProject(project)
  }

  /** Lays the editor's scroll pane and text out at 800x600, as a window would (with no window, validate does nothing). */
  private fun layOut(editor: Editor) =
    SwingUtilities.invokeAndWait { (editor.component as JScrollPane).apply { setSize(800, 600); doLayout(); viewport.doLayout() } }

  /**
   * A KEY_PRESSED event on the content component with no key character, time 0 and the given
   * modifiers, handed to the action manager to run whatever shortcut matches.
   */
  private fun press(editor: Editor, key: Int, modifiers: Int = 0) = ActionManager.getInstance().performEditorShortcut(
    editor, KeyEvent(editor.contentComponent, KeyEvent.KEY_PRESSED, 0, modifiers, key, KeyEvent.CHAR_UNDEFINED))
}
