package com.android.studio.ml.prompting

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem

/** The file of a context drawer row as the prompt sends it; null when it is gone or is no regular file. */
fun Attachment.TextFile.toContextFileOrNull(project: Project): Prompt.ContextFile? {
  val file = LocalFileSystem.getInstance().findFileByNioFile(path)?.takeIf { it.isValid && !it.isDirectory } ?: return null
  return Prompt.ContextFile(file, attachedByUser = attachedByUser, isCurrentFile = isCurrentFile)
}

/** The remote context a drawer row names, for the model's service to resolve; null when it names none. */
fun Attachment.RemoteContextAttachment.toRemoteContextOrNull(): Prompt.RemoteContext? =
  id.takeIf { it.isNotBlank() }?.let { Prompt.RemoteContext(it, metadata) }
