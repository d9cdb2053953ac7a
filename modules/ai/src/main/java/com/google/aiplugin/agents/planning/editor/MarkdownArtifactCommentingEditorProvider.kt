/*
 * One session per registered file lives in a map shared by every instance of the provider.
 * Registering a file puts it in the map, and that entry is what makes accept say yes. createEditor
 * then builds an Editor bound to that file's session. The Editor reads the file's bytes once,
 * shows them, and follows the session's two flows on the EDT to switch the Comment button and
 * editing on or off. When the editor closes, it writes the text back only if the text changed,
 * then cancels its coroutines.
 */
package com.google.aiplugin.agents.planning.editor

import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.beans.PropertyChangeListener
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The commenting editor of registered Markdown artifacts: the file's text (editable once the session allows it, written
 * back when the tab closes) and a comment box whose Comment hands the comment, on the selected text if any, to the
 * session's handler.
 */
class MarkdownArtifactCommentingEditorProvider : MarkdownArtifactCommentingSessionEditor, FileEditorProvider, DumbAware {
  /**
   * getOrPut gives the existing session when a file is registered twice, so a handler and flags
   * set on it earlier stay in place.
   */
  override fun registerArtifactFile(project: Project, file: VirtualFile): ArtifactCommentingSession =
    sessions.getOrPut(file) { ArtifactCommentingSession(file) }

  /**
   * Only registered files get this editor, and the policy hides the default editor for them.
   */
  override fun accept(project: Project, file: VirtualFile): Boolean = sessions.containsKey(file)

  /**
   * getValue throws for a file that is not in the map; the platform calls this only after accept
   * has taken the file.
   */
  override fun createEditor(project: Project, file: VirtualFile): FileEditor = Editor(sessions.getValue(file))

  override fun getEditorTypeId(): String = "MarkdownArtifactCommentingEditor"

  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR

  private class Editor(private val session: ArtifactCommentingSession) : UserDataHolderBase(), FileEditor {
    /**
     * The SupervisorJob keeps one failed comment launch from cancelling the flow collector. The
     * EDT dispatcher lets the launched blocks touch Swing components.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
    /**
     * This text is decoded with the platform's default charset. It is the baseline for isModified
     * and for the write on dispose.
     */
    private val original = String(session.file.contentsToByteArray())
    /**
     * The area starts read-only; the collector in init makes it editable once the session's
     * editingAllowed turns true.
     */
    private val area = JTextArea(original).apply { isEditable = false; lineWrap = true }
    private val comment = JTextField(40)
    private val status = JLabel(" ")
    private val send = JButton("Comment").apply {
      addActionListener {
        // An empty selection (start equal to end) gives null, so the comment is on the whole file;
        // selecting characters 10 to 25 gives TextRange(10, 25).
        val selection = if (area.selectionStart < area.selectionEnd) TextRange(area.selectionStart, area.selectionEnd) else null
        val commented = ArtifactComment(ArtifactComment.Comment(comment.text), selection)
        scope.launch {
          // The suspending handler runs on the EDT without blocking it; a null answer, whether
          // commenting is off or no handler is set, shows the "off" text, and the box is cleared
          // in both cases.
          status.text = session.comment(commented)?.let { "Comment: $it" } ?: "Commenting is off."
          comment.text = ""
        }
      }
    }
    private val panel = JPanel(BorderLayout()).apply {
      add(JScrollPane(area), BorderLayout.CENTER)
      add(JPanel().apply { add(comment); add(send); add(status) }, BorderLayout.SOUTH)
    }

    init {
      scope.launch {
        // Both flows are StateFlows, so combine emits at once with their current values and again
        // on each change, keeping the button and editability in step with the session.
        combine(session.commentingEnabled, session.editingAllowed) { commenting, editing -> commenting to editing }
          .collect { (commenting, editing) ->
            send.isEnabled = commenting
            area.isEditable = editing
          }
      }
    }

    override fun getComponent(): JComponent = panel

    override fun getPreferredFocusedComponent(): JComponent = comment

    override fun getName(): String = "Artifact"

    override fun getFile(): VirtualFile = session.file

    override fun isModified(): Boolean = area.text != original

    override fun isValid(): Boolean = true

    override fun addPropertyChangeListener(listener: PropertyChangeListener) {}

    override fun removePropertyChangeListener(listener: PropertyChangeListener) {}

    override fun dispose() {
      // The text goes straight to the file's NIO path, and this happens before the scope is
      // cancelled.
      if (isModified) Files.writeString(session.file.toNioPath(), area.text)
      scope.cancel()
    }
  }

  companion object {
    /** The registered artifacts' sessions (one provider serves both extension points). */
    private val sessions = ConcurrentHashMap<VirtualFile, ArtifactCommentingSession>()
  }
}
