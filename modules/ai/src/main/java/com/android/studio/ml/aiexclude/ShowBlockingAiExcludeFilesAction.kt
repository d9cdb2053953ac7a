/*
 * The action launches a coroutine in the given scope that walks up from the file's folder,
 * gathering .aiexclude files, then switches to the EDT to open them all together.
 */
package com.android.studio.ml.aiexclude

import com.android.studio.ml.SmlBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Opens the `.aiexclude` files that can exclude [file]: those in its folder and the folders above it, within [project]. */
class ShowBlockingAiExcludeFilesAction(
  private val project: Project,
  private val coroutineScope: CoroutineScope,
  private val file: VirtualFile,
) : AnAction(SmlBundle.message("sml.completion.statusBarWidget.showAiExcludeAction.text")) {
  override fun actionPerformed(e: AnActionEvent) {
    // A project without a base path opens nothing.
    val root = project.basePath ?: return
    coroutineScope.launch {
      // The walk stops at the first folder whose path does not start with the base path, compared
      // as plain strings.
      val files = generateSequence(file.parent) { it.parent }
        .takeWhile { it.path.startsWith(root) }
        .mapNotNull { it.findChild(".aiexclude") }
        .toList()
      // Each file is opened with editor focus requested.
      withContext(Dispatchers.EDT) { files.forEach { FileEditorManager.getInstance(project).openFile(it, true) } }
    }
  }
}
