/*
 * Lets the user generate a README for a selected file or directory. mapToFiles picks the input: it
 * returns an empty list when a README.md already exists, and otherwise every non-directory file
 * under the selection. sendAndProcessResponse then sends those files' text, led by a fixed
 * instruction preamble, to the bot. It opens the reply in an in-memory editor tab.
 */
package com.android.studio.ml.analysis

import com.android.studio.ml.SingleSelectionStudioBotAction
import com.android.studio.ml.buildFileContentPrompt
import com.android.studio.ml.readTextFromFiles
import com.android.studio.ml.sendQuery
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.testFramework.LightVirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GenerateReadmeAction : SingleSelectionStudioBotAction("Generating README.md", StudioFlags.README_GENERATION) {

  override fun mapToFiles(file: VirtualFile): List<VirtualFile> {
    // Don't do anything if there's an existing README.
    val readme = if (file.isDirectory) file.findChild(README_NAME) else file.parent?.findChild(README_NAME)
    if (readme != null && readme.exists()) {
      return emptyList()
    }

    val files = mutableListOf<VirtualFile>()
    // The visitor returns true so the walk enters every subdirectory; only leaf files are
    // collected, and a single selected file yields a one-element list.
    VfsUtilCore.visitChildrenRecursively(file, object : VirtualFileVisitor<Any>() {
      override fun visitFile(child: VirtualFile): Boolean {
        if (!child.isDirectory) {
          files.add(child)
        }
        return true
      }
    })
    return files
  }

  /**
   * The action is usable only while the chat reports it can take a new query.
   */
  override fun isEnabled(project: Project): Boolean = StudioBot.getInstance().chat(project).isReadyToReceiveQuery()

  override suspend fun sendAndProcessResponse(project: Project, filteredFiles: List<VirtualFile>) {
    val fileContentPrompt = buildFileContentPrompt(project, preamble, readTextFromFiles(project, filteredFiles))
    // A null reply ends the call quietly, without opening any editor.
    val question = StudioBot.getInstance().sendQuery(project, fileContentPrompt) ?: return
    // Opening an editor must happen on the UI thread, hence the switch; the LightVirtualFile lives
    // only in memory and is never written to disk.
    withContext(Dispatchers.EDT) {
      // Show the generated README in an editor.
      FileEditorManager.getInstance(project).openFile(LightVirtualFile(README_NAME, question), true)
    }
  }

  companion object {
    private const val README_NAME = "README.md"

    private val preamble = "You are a software engineer with extensive experience in the Java and Kotlin " +
      "programming languages.\n" +
      "You are an expert in Android application development.\n" +
      "You are an excellent technical writer, with decades of experience writing documentation for code.\n" +
      "You are an expert in the English language.\n" +
      "Generate a README file in Markdown for the given code files.\n" +
      "Analyze the files for usages.\n" +
      "Give samples on how to use the code, if appropriate."
  }
}
