package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.lazy.LazyListState
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.templates.settings.PromptTemplatesConfigurable
import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CancellationException
import org.jetbrains.annotations.VisibleForTesting

/**
 * Add the user's prompt question to the prompt library for editing.
 */
@VisibleForTesting
internal fun onAddToPromptLibrary(
  projectProvider: ProjectProvider,
  message: ComposeMessage,
) {
  val project = projectProvider.project
  // Each chunk's question goes on its own line. With no chunks, the prompt is empty.
  val userPrompt = message.chunks.joinToString(separator = "\n") { it.userQuestionRawText }

  // invokeLater runs the edit on the event dispatch thread, after this function has returned.
  ApplicationManager.getApplication()
    .invokeLater {
      PromptTemplatesConfigurable.addPromptAndOpenForEdit(project, userPrompt)
    }
}

@VisibleForTesting
internal fun buildMarkdown(citation: Citation) =
  when (citation) {
    is Citation.Web -> "* <${citation.url}>"
    is Citation.LocalFile ->
      buildMarkdownForLocalFile(citation.filePath, citation.relativePath)
    is Citation.RemoteRepository -> "* <${citation.repositoryUrl}> ${citation.filePath}"
  }

@VisibleForTesting
internal fun buildMarkdownForLocalFile(fullPath: String, relativePath: String) =
  "* [$relativePath](<file://$fullPath>)"

private suspend fun animateToItemWithCatch(
  lazyListState: LazyListState,
  index: Int,
  logger: Logger,
) {
  // This catch must come before the general one: the coroutine CancellationException is a subclass
  // of Exception, so otherwise cancellation would be logged and swallowed.
  try {
    lazyListState.animateScrollToItem(index)
  } catch (exception: CancellationException) {
    // Cancellation must reach the calling coroutine.
    throw exception
  } catch (exception: Exception) {
    // Do not throw, just log and continue.
    logger.debug("Failed to scroll to last user question", exception)
  }
}

@VisibleForTesting
internal inline fun StackWalker.stackTraceContains(crossinline predicate: (String) -> Boolean): Boolean =
  walk { stream ->
    stream
      .skip(1) // Skip this method from the stack trace.
      .map { "${it.className}.${it.methodName}" }
      .anyMatch { predicate(it) }
  }
