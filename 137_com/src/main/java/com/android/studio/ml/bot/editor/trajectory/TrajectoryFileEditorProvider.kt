/*
 * Tells the IDE to open TrajectoryVirtualFile instances in TrajectoryFileEditor. Because it is
 * DumbAware, this also works while indexing runs.
 */
package com.android.studio.ml.bot.editor.trajectory

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class TrajectoryFileEditorProvider : FileEditorProvider, DumbAware {
  override fun accept(project: Project, file: VirtualFile): Boolean {
    // Only trajectory files are claimed; all other files are left to other providers.
    return file is TrajectoryVirtualFile
  }

  override fun createEditor(project: Project, file: VirtualFile): FileEditor {
    return TrajectoryFileEditor(project, file)
  }

  override fun getEditorTypeId(): String = "TrajectoryEditor"

  /**
   * Keeps the platform's default editor from also opening for these files.
   */
  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR
}
