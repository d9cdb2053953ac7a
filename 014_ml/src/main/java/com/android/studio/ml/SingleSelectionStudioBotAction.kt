/*
 * Helpers that turn project files into a model prompt and deliver it to the assistant.
 * readTextFromFiles gathers each file's text and detected MIME type under a read action.
 * buildFileContentPrompt wraps that data into a system preamble, one code message per file and an
 * optional trailing text message, and refuses to finish when files are used but context sharing is
 * off. The prompt is sent either as a one-shot query that returns joined text or as a chat entry.
 * runCancellableWithProgressInBackground can run such work as a cancellable background coroutine,
 * and a missing model response becomes a warning notification.
 */
package com.android.studio.ml

import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.concurrency.launchWithProgress
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.fromLanguage
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.kotlin.idea.core.util.toPsiFile

/**
 * Reads text from the given [files] and creates a list of [FileData] objects.
 *
 * @param files The files to read.
 */
fun readTextFromFiles(project: Project, files: List<VirtualFile>): List<FileData> =
  ApplicationManager.getApplication().runReadAction(
    Computable {
      // PSI access needs a read action, so the whole mapping over the files runs inside a single
      // one.
      files.map { file ->
        val text = file.readText()
        val psiFile = file.toPsiFile(project)
        val language = psiFile?.language
        // The MIME type stays null when the file has no PSI counterpart or its PSI file reports no
        // language.
        val mimeType = if (psiFile != null && language != null) MimeType.fromLanguage(language) else null
        FileData(file, text, mimeType)
      }
    }
  )

fun buildFileContentPrompt(
  project: Project,
  preamble: String,
  fileData: List<FileData>,
  suffix: String? = null)
: Prompt {
  val builder = PromptBuilderImpl(project)
  builder.systemMessage {
    text(preamble, emptyList())
  }
  for (data in fileData) {
    builder.userMessage {
      // Each file becomes its own user message: a file Foo.kt holding x yields "Foo.kt:" followed
      // by x inside a fenced block, and the file is recorded as used.
      code("${data.file.name}:\n```\n${data.text}\n```\n",
           data.language,
           listOf(data.file))
    }
  }
  // Add the suffix, if needed.
  if (suffix != null) {
    builder.userMessage {
      text(suffix, emptyList())
    }
  }
  val prompt = builder.build()
  // If the prompt used any files, check that the user has enabled context sharing.
  if (prompt.messages.any { message ->
      message.chunks.any { it.filesUsed.isNotEmpty() } || (message is Prompt.ContextMessage && message.files.isNotEmpty())
    }) {
    // Throws IllegalStateException when any message references files but context sharing is off,
    // so callers must check that setting before calling.
    check(StudioBot.getInstance().isContextAllowed(project)) { "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context." }
  }
  return prompt
}

fun runCancellableWithProgressInBackground(
  project: Project,
  progressTitle: String,
  action: suspend () -> Unit
) {
  // The final true makes the indicator cancellable; the work then runs on the worker dispatcher
  // inside the project service's scope.
  val progressIndicator = BackgroundableProcessIndicator(project, progressTitle, "", "", true)
  getSafeCoroutineScope(project).launchWithProgress(progressIndicator, AndroidDispatchers.workerThread) {
    action()
  }
}

fun showStudioBotNotification(project: Project, content: String, notificationType: NotificationType) {
  // If no group named Gemini is registered, the safe calls make this a silent no-op.
  NotificationGroup.findRegisteredGroup("Gemini")
    ?.createNotification(content, notificationType)
    ?.notify(project)
}

suspend fun StudioBot.sendQuery(project: Project, prompt: Prompt) = try {
  buildString {
    model(project).generateContent(prompt).collect { content ->
      if (isNotEmpty()) appendLine()
      append(content.text)
    }
  }
} catch (e: NoSuchElementException) {
  // Inform the user that the model did not respond.
  showStudioBotNotification(project, errorMessageSend, NotificationType.WARNING)
  // Returns null after warning the user, so callers must handle a missing reply.
  null
}

fun StudioBot.sendChat(project: Project, prompt: Prompt, displayText: String) {
  try {
    this.chat(project).sendChatQuery(prompt, ChatBotEvent.EntryPoint.OTHER, displayText)
  } catch (e: NoSuchElementException) {
    // Inform the user that the model did not respond.
    showStudioBotNotification(project, errorMessageSend, NotificationType.WARNING)
  }
}

private const val errorMessageSend = "The model did not respond."

// Returns a safe CoroutineScope to run a long-running task.
private fun getSafeCoroutineScope(project: Project): CoroutineScope = project.service<ProjectActionScope>().scope
