package com.google.aiplugin.agents.planning.editor.prototype

import com.android.studio.ml.util.createCoroutineScope
import com.google.aiplugin.agents.planning.editor.MarkdownArtifactCommentingSessionEditor
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Opens the given [virtualFile] in an editor and registers a Markdown commenting session for
 * commenting on the file's preview.
 */
internal fun PlanningModeEditorPrototypeDialog.openArtifactPreview(virtualFile: VirtualFile) {
  // Custom session commenting editor
  val editorProvider = MarkdownArtifactCommentingSessionEditor.EP_NAME.extensionList.single()
  val session = editorProvider.registerArtifactFile(project, virtualFile)
  session.commentingEnabled.value = true
  FileEditorManager.getInstance(project).openFile(virtualFile)
  // Register a comment handler to receive comments from the editor.
  val commentHandlerScope = session.createCoroutineScope()
  // Runs on the EDT because the handler writes to the Swing text area.
  commentHandlerScope.launch(Dispatchers.EDT) {
    // Each comment replaces the text area's contents rather than appending, so only the latest
    // comment is shown.
    session.handleComment { commentData ->
      textArea.text =
        "Received a comment${if (commentData.selection != null) " on a chunk of text" else ""}:\n\n${commentData.newComment.commentText}"
      // Every comment is reported as successful, whatever its content.
      return@handleComment CommentStatus.SUCCESS
    }
    session.allowEditing()
  }
}
