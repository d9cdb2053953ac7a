package com.google.aiplugin.agents.planning.editor.prototype

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea

/** The planning mode editor's prototype: opens [artifact]'s commenting preview and shows the last comment made there. */
class PlanningModeEditorPrototypeDialog(val project: Project, artifact: VirtualFile) : DialogWrapper(project) {
  val textArea = JTextArea("Comments on ${artifact.name} show here.", 8, 60).apply { isEditable = false; lineWrap = true }

  init {
    title = "Planning Mode Editor Prototype"
    isModal = false
    init()
    openArtifactPreview(artifact)
  }

  override fun createCenterPanel(): JComponent = JScrollPane(textArea)
}
