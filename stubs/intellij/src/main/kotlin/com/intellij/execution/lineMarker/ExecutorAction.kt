// Stand-in for the IntelliJ Platform's com.intellij.execution.lineMarker.ExecutorAction: the gutter's run actions, which
// run the configuration that the registered producers make from the marked element.
package com.intellij.execution.lineMarker

import com.intellij.execution.RunManager
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.RunConfigurationAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys

class ExecutorAction private constructor() : AnAction("Run") {
  override fun actionPerformed(e: AnActionEvent) {
    val context = ConfigurationContext(e.getData(CommonDataKeys.PSI_ELEMENT) ?: return)
    val made = context.configurationsFromContext.firstOrNull() ?: return
    val runManager = RunManager.getInstance(context.project ?: return)
    // A configuration made from here before is run again, else the new one is kept.
    val settings = made.producer.findExistingConfiguration(context) ?: made.configurationSettings.also { runManager.addConfiguration(it) }
    runManager.selectedConfiguration = settings
    RunConfigurationAction.run(context.project!!, settings.name, settings.configuration)
  }

  companion object {
    /** The actions of the executors (here the Run executor's). */
    @JvmStatic fun getActions(): Array<AnAction> = arrayOf(ExecutorAction())
  }
}
