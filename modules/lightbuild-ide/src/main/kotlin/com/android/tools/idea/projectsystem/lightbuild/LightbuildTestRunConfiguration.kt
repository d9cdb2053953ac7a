/*
 * Declares the host-test run configuration and its type. getState returns a new
 * LightbuildTestRunProfileState for the environment, with no device lookup, and the type offers
 * one factory that makes template configurations.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.ModuleBasedConfiguration
import com.intellij.execution.configurations.RunConfigurationModule
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project

/** Runs the host tests of a Lightbuild source set module: its single test task, through the daemon. */
class LightbuildTestRunConfiguration(project: Project, factory: ConfigurationFactory, name: String = "Lightbuild Test") :
  ModuleBasedConfiguration<RunConfigurationModule>(name, RunConfigurationModule(project), factory) {
  /**
   * Whatever the executor, run or debug, the same kind of state is built.
   */
  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState =
    LightbuildTestRunProfileState(environment, this)
}

/** The "Lightbuild Test" run configurations. */
class LightbuildTestRunConfigurationType : ConfigurationType {
  override val id: String = "LightbuildTestRunConfigurationType"
  override val displayName: String = "Lightbuild Test"

  private val factory = object : ConfigurationFactory(this) {
    override fun createTemplateConfiguration(project: Project) = LightbuildTestRunConfiguration(project, this)
  }

  /**
   * Recomputed per call: a new array around the same factory.
   */
  override val configurationFactories: Array<ConfigurationFactory> get() = arrayOf(factory)
}
