// Stand-in for the IntelliJ Platform's Run action: asks which of the run manager's configurations to run (the
// selected one first), starts it with the Run executor (or the action's own, see DebugConfigurationAction: its
// before-run tasks first, then the registered runner that can run it, else its state) and shows its console in a window
// of its own.
package com.intellij.execution.actions

import com.intellij.execution.RunManager
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.ExecutionResult
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.awt.Dimension
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

open class RunConfigurationAction(text: String = "Run...", private val executor: () -> com.intellij.execution.Executor = DefaultRunExecutor::getRunExecutorInstance) : AnAction(text) {
  private object Runner : ProgramRunner<Any> {
    override fun getRunnerId() = "Run"
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project?.let { RunManager.getInstance(it).allSettings.isNotEmpty() } == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val runManager = RunManager.getInstance(project)
    val all = runManager.allSettings.sortedByDescending { it == runManager.selectedConfiguration }
    val names = all.map { it.name }.toTypedArray()
    val name = JOptionPane.showInputDialog(null, "Configuration:", "Run", JOptionPane.QUESTION_MESSAGE, null, names, names.firstOrNull())
      ?: return
    run(project, name.toString(), all.first { it.name == name }.configuration, executor())
  }

  companion object {
    /**
     * Runs [configuration] with the Run executor: the before-run tasks first (off the EDT), then the registered runner
     * that can run it (extension point com.intellij.programRunner), else its state.
     */
    fun run(project: com.intellij.openapi.project.Project, name: String, configuration: com.intellij.execution.configurations.RunConfiguration) =
      run(project, name, configuration, DefaultRunExecutor.getRunExecutorInstance())

    fun run(project: com.intellij.openapi.project.Project, name: String, configuration: com.intellij.execution.configurations.RunConfiguration, executor: com.intellij.execution.Executor) {
      val runner = ProgramRunner.getRunner(executor.id, configuration)
      if (runner != null) {
        val environment = ExecutionEnvironment(executor, runner, configuration, project)
        ExecutionUtil.runBeforeRunTasks(environment).whenComplete { done, error ->
          if (done == true) {
            try {
              runner.execute(environment)
            } catch (e: Exception) {
              com.intellij.execution.ExecutionManager.reportFailure(environment, e)
            }
          } else SwingUtilities.invokeLater { show(name, null, error) }
        }
        return
      }
      ExecutionUtil.runConfiguration(ExecutionEnvironment(executor, Runner, configuration, project)).whenComplete { result, error ->
        SwingUtilities.invokeLater { show(name, result, error) }
      }
    }

    private fun show(name: String, result: ExecutionResult?, error: Throwable?) {
    if (result == null) {
      val why = (error?.cause ?: error)?.message ?: "a before-run task failed or it cannot start"
      return JOptionPane.showMessageDialog(null, "'$name' did not run: $why", "Run", JOptionPane.ERROR_MESSAGE)
    }
    result.executionConsole?.let { console ->
      JFrame("Run: $name").apply {
        contentPane.add(console.component)
        size = Dimension(800, 500)
        setLocationRelativeTo(null)
        isVisible = true
      }
    }
    result.processHandler?.startNotify()
  }
}
}
