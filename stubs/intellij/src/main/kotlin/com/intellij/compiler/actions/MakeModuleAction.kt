// Stand-in for the IntelliJ Platform's Build > Make Module action: asks which of the project's modules to build and
// builds it through the project task manager.
package com.intellij.compiler.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.module.ModuleManager
import com.intellij.task.ProjectTaskManager
import javax.swing.JOptionPane

class MakeModuleAction : AnAction("Make Module") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project?.let { ModuleManager.getInstance(it).modules.isNotEmpty() } == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val modules = ModuleManager.getInstance(project).modules
    val names = modules.map { it.name }.toTypedArray()
    val name = JOptionPane.showInputDialog(null, "Module to build:", "Make Module", JOptionPane.QUESTION_MESSAGE, null, names, names.firstOrNull())
      ?: return
    ProjectTaskManager.getInstance(project).build(modules.first { it.name == name })
      .onError { error -> JOptionPane.showMessageDialog(null, error.message, "Make Module", JOptionPane.ERROR_MESSAGE) }
  }
}
