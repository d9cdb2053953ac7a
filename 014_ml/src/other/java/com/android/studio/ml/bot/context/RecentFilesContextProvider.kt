/*
 * Collects chat context from the editor: the selected file with its contents and selection range,
 * up to five other recently opened files, and a note on whether the user shares project context.
 * Each part is gated by its own flag, and files excluded by the AI exclude service are left out.
 * File pieces come first, with the current file leading, followed by the note.
 */
package com.android.studio.ml.bot.context

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange

/**
 * Adds the current selected file and recently opened files as context
 *
 * @see ContextPiece
 */
class RecentFilesContextProvider : ChatContextProvider {
  override fun getContext(project: Project): List<ContextPiece> {
    val fileEditorManager = FileEditorManager.getInstance(project)
    // With no selected text editor nothing is returned, not even the context-sharing note.
    val currentEditor = fileEditorManager.selectedTextEditor ?: return emptyList()
    val currentEditorFile = currentEditor.virtualFile ?: return emptyList()

    val aiExcludeService = StudioBot.getInstance().aiExcludeService(project)

    val currentFile = if (StudioBotFlags.useCurrentFileContext() && !aiExcludeService.isFileExcluded(currentEditorFile)) {
      val selectionModel = currentEditor.selectionModel
      // Selection offsets are read under a read action. When nothing is selected, start equals end
      // and the range is empty.
      val selection = runReadAction {
        TextRange(selectionModel.selectionStart, selectionModel.selectionEnd)
      }
      Prompt.ContextFile(file = currentEditorFile, includeContents = true, selection = selection)
    }
    else {
      null
    }


    val openFiles = if (!StudioBotFlags.useOpenFilesContext()) {
      listOf()
    }
    else {
      val editorHistoryManager = EditorHistoryManager.getInstance(project)
      // distinct keeps the first occurrence of each file. Reversing then puts the end of the
      // history list first, so take keeps files from that end.
      editorHistoryManager.fileList
        .distinct()
        .reversed()
        .filterNot { it == currentEditorFile || aiExcludeService.isFileExcluded(it) }
        .filterNot { it.fileType.isBinary }
        .take(N_OTHER_FILES_TO_INCLUDE_IN_CONTEXT)
    }.map { Prompt.ContextFile(it) }

    val fileContextPieces = (listOfNotNull(currentFile) + openFiles).map { FileContextPiece(it) }

    val contextSharingSettingFact: ContextPiece? = if (!StudioBotFlags.isProjectFactsContextEnabled) {
      null
    }
    else {
      // Throws a RuntimeException naming the class, its class loader and the client instead of
      // returning null.
      fun <T : Any> getServiceStrict(serviceClass: Class<T>): T = ApplicationManager.getApplication().getService(serviceClass) ?: throw RuntimeException("Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})")

      // Picks one of three notes: opted in with files attached, opted in with none attached, or
      // opted out. The file list can also be empty because the file flags are off.
      val message: String = if (getServiceStrict(StudioBotAppSettings::class.java).isContextSharingEnabled(project)) {
        if (fileContextPieces.isNotEmpty()) {
          """The user has opted into sharing context from their project, and one or more files from the project
are being attached as context with this query."""
        }
        else {
          """The user has opted into sharing context from their project, but no files have been attached
to this query. This may be because these files are outside the project, or excluded by .aiexclude."""
        }
      }
      else {
        """The user has opted out of sharing context from their project. They can change this by going to
Settings > Tools > Gemini and changing their Context Awareness settings."""
      }

      // The note is attached to no files.
      TextContextPiece(message, emptyList())
    }

    return fileContextPieces + listOfNotNull(contextSharingSettingFact)
  }

  companion object {
    /**
     * Caps the number of history files sent; the current file is not counted in this limit.
     */
    const val N_OTHER_FILES_TO_INCLUDE_IN_CONTEXT = 5
  }
}
