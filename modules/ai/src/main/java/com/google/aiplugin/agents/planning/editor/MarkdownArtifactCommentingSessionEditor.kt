package com.google.aiplugin.agents.planning.editor

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Shows a Markdown artifact (a plan, a task list) in an editor where the user comments on it, one session per file. */
interface MarkdownArtifactCommentingSessionEditor {
  /** Starts commenting on [file]: its editor then hands each comment to the session's handler. */
  fun registerArtifactFile(project: Project, file: VirtualFile): ArtifactCommentingSession

  companion object {
    val EP_NAME = ExtensionPointName<MarkdownArtifactCommentingSessionEditor>("com.google.aiplugin.markdownArtifactCommentingSessionEditor")
  }
}
