/*
 * The action looks in the project's data folder under ".artifacts" and picks the Markdown file
 * changed most recently, at any depth. It refreshes the file system to find that file, then opens
 * the non-modal prototype dialog on it. A missing folder, no .md file, or a file that cannot be
 * found shows a message instead.
 */
package com.google.aiplugin.agents.planning.editor.prototype

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlin.io.path.extension
import kotlin.io.path.getLastModifiedTime

/** Opens the prototype dialog on the newest Markdown artifact that planning mode wrote for the project. */
class OpenPlanningArtifactPrototypeAction : AnAction("Planning Mode Editor Prototype...") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val artifacts = ProjectUtil.getProjectDataPath(project, ".artifacts")
    // The walk's stream is collected into a list inside use, so it is closed before the sort; the
    // extension test is case-sensitive, so "plan.MD" is skipped.
    val newest = if (!Files.isDirectory(artifacts)) null
      else Files.walk(artifacts).use { all -> all.filter { it.extension == "md" }.toList() }.maxByOrNull { it.getLastModifiedTime() }
    val file = newest?.let { LocalFileSystem.getInstance().refreshAndFindFileByNioFile(it) }
      ?: return Messages.showMessageDialog(project, "Planning mode has written no artifact yet.", "Planning Mode Editor Prototype", null)
    PlanningModeEditorPrototypeDialog(project, file).show()
  }
}
