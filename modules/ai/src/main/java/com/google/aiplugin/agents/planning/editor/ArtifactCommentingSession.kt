package com.google.aiplugin.agents.planning.editor

import com.google.aiplugin.agents.planning.editor.prototype.CommentStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.MutableStateFlow

/** A comment on an artifact: its text, on the [selection] of the file's text or on the whole file. */
data class ArtifactComment(val newComment: Comment, val selection: TextRange?) {
  data class Comment(val commentText: String)
}

/** The commenting on one artifact [file]: whether comments may be made, who handles them, whether the text may be edited. */
class ArtifactCommentingSession(val file: VirtualFile) : Disposable {
  val commentingEnabled = MutableStateFlow(false)

  /** Whether the editor lets the user change the text. */
  val editingAllowed = MutableStateFlow(false)

  private var handler: (suspend (ArtifactComment) -> CommentStatus)? = null

  /** [handler] receives each comment made in the editor and says how it went. */
  fun handleComment(handler: suspend (ArtifactComment) -> CommentStatus) {
    this.handler = handler
  }

  fun allowEditing() {
    editingAllowed.value = true
  }

  /** Hands [comment] to the handler; null when no handler listens (or commenting is off). */
  suspend fun comment(comment: ArtifactComment): CommentStatus? =
    if (commentingEnabled.value) handler?.invoke(comment) else null

  override fun dispose() {
    handler = null
  }
}
