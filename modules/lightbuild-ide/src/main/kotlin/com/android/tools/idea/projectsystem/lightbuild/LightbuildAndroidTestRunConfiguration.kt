/*
 * Defines the run configuration, its type and its program runner for Lightbuild instrumented
 * tests. When a run starts, getState resolves the devices from the current deploy target and
 * stores them on the environment. It hands back a state that wraps a
 * LightbuildAndroidTestRunConfigurationExecutor, and the runner then calls that executor's debug
 * or run method, depending on which executor launched it. The type's id and the runner's supported
 * id must stay the same string, since the runner is matched to these configurations by it.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.execution.common.AndroidConfigurationExecutor
import com.android.tools.idea.execution.common.AndroidConfigurationExecutorRunProfileState
import com.android.tools.idea.execution.common.AndroidConfigurationProgramRunner
import com.android.tools.idea.run.DeviceFutures
import com.android.tools.idea.run.editor.DeployTargetContext
import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.ModuleBasedConfiguration
import com.intellij.execution.configurations.RunConfigurationModule
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

/**
 * Runs the instrumented tests of a Lightbuild source set module (such as `app.androidTest`): its single test task,
 * through the daemon, on the device the deploy target names, with the results in the Run window.
 */
class LightbuildAndroidTestRunConfiguration(project: Project, factory: ConfigurationFactory, name: String = "Lightbuild Android Test") :
  ModuleBasedConfiguration<RunConfigurationModule>(name, RunConfigurationModule(project), factory) {
  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState {
    // The deploy target comes from whatever provider is currently selected for the project.
    val devices = DeployTargetContext().currentDeployTargetProvider.getDeployTarget(project).launchDevices(project)
    // Fails before anything starts when the target yields no device.
    if (devices.devices.isEmpty()) throw ExecutionException("No device to run the instrumented tests on")
    // The devices go on the environment under DeviceFutures.KEY, so code handed this environment
    // can find them.
    environment.putCopyableUserData(DeviceFutures.KEY, devices)
    return AndroidConfigurationExecutorRunProfileState(LightbuildAndroidTestRunConfigurationExecutor(environment))
  }
}

/** The "Lightbuild Android Test" run configurations. */
class LightbuildAndroidTestRunConfigurationType : ConfigurationType {
  override val id: String = "LightbuildAndroidTestRunConfigurationType"
  override val displayName: String = "Lightbuild Android Test"

  private val factory = object : ConfigurationFactory(this) {
    override fun createTemplateConfiguration(project: Project) = LightbuildAndroidTestRunConfiguration(project, this)
  }

  /**
   * A getter, so each call returns a new array, always holding the same single factory.
   */
  override val configurationFactories: Array<ConfigurationFactory> get() = arrayOf(factory)
}

/** Runs or debugs a "Lightbuild Android Test" configuration through its executor. */
class LightbuildAndroidTestProgramRunner : AndroidConfigurationProgramRunner() {
  override fun getRunnerId(): String = "LightbuildAndroidTestProgramRunner"

  override val supportedConfigurationTypeIds: List<String> = listOf("LightbuildAndroidTestRunConfigurationType")

  override fun run(environment: ExecutionEnvironment, executor: AndroidConfigurationExecutor, indicator: ProgressIndicator): RunContentDescriptor? =
    if (environment.executor.id == DefaultDebugExecutor.EXECUTOR_ID) executor.debug(indicator) else executor.run(indicator)
}
