/*
 * Builds the execution result for a Lightbuild test run configuration. The configuration's module
 * is resolved to source-set info through the Lightbuild project system, and its test task is
 * picked. An SM test-runner console is then wired to a LightbuildTestProcessHandler that runs that
 * task.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties
import org.melrator.ide.api.model.schema.SourceSetModuleInfo

class LightbuildTestRunProfileState(val env: ExecutionEnvironment, val configuration: LightbuildTestRunConfiguration)
  : RunProfileState {
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult? {
    val module = this.configuration.configurationModule.module ?: return null
    val project = this.env.project
    val projectSystem = ProjectSystemUtil.getProjectSystem(project) as? LightbuildProjectSystem
                        ?: error("Not a Lightbuild project")
    val moduleInfo = projectSystem.getModuleInfo(module) as? SourceSetModuleInfo
                     ?: error("Not a source set module! ${module.name}")
    // singleOrNull yields null both when no task is a test and when several are, so a module with
    // two test tasks returns no result.
    val testTasks = moduleInfo.taskInfoList.filter { it.isTest }.singleOrNull() ?: return null
    val consoleProperties = SMTRunnerConsoleProperties(configuration, "LightbuildTest", executor)
    val console = SMTestRunnerConnectionUtil.createConsole("LightbuildTest", consoleProperties)
    // Attaching before returning lets the console receive the text the handler emits once it
    // starts.
    val processHandler = LightbuildTestProcessHandler(project, testTasks).also { h ->
      console.attachToProcess(h)
    }
    return DefaultExecutionResult(console, processHandler)
  }

}
