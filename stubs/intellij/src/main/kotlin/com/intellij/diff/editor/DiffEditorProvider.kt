// Stand-in for the IntelliJ Platform's com.intellij.diff.editor.DiffEditorProvider: the editor of a diff chain's file.
package com.intellij.diff.editor

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Accepts only a ChainDiffVirtualFile, where the IntelliJ Platform's provider also accepts its
 * other kinds of diff file.
 */
class DiffEditorProvider : FileEditorProvider {
  override fun accept(project: Project, file: VirtualFile): Boolean = file is ChainDiffVirtualFile

  override fun createEditor(project: Project, file: VirtualFile): FileEditor = DiffRequestProcessorEditor(project, file as ChainDiffVirtualFile)

  override fun getEditorTypeId(): String = "DiffEditor"

  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR
}
