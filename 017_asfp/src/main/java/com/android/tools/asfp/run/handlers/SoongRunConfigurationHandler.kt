package com.android.tools.asfp.run.handlers

import com.android.tools.asfp.run.SoongRunConfiguration
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import javax.swing.JComponent

/**
 * Handles data and events for a [SoongRunConfiguration].
 */
interface SoongRunConfigurationHandler {
  /**
   * Build the [RunProfileState] that will be executed.
   */
  fun getRunProfileState(
    executor: Executor,
    environment: ExecutionEnvironment,
  ): RunProfileState?

  /**
   * Syncs the editor UI to the given [config].
   */
  fun resetEditorFrom(config: SoongRunConfiguration)

  /**
   * Syncs the given [config] from the data in the editor UI.
   */
  fun applyEditorTo(config: SoongRunConfiguration)

  /** The editor UI, for reading & configuring user input in the Run Configs dialog. */
  val settingsEditorUI: JComponent

  /** A suggested name for the config. */
  val suggestedName: String

  companion object {
    /**
     * Constructs [SoongRunConfiguration.runTarget] from the given [className] and [methodName] of an
     * Android test suite.
     */
    fun getTargetFrom(className: String, methodName: String?): String {
      // A null or blank method name adds no suffix, so ("a.B", "m") gives "a.B#m" and ("a.B", " ")
      // gives "a.B".
      val methodNameSuffix = methodName?.takeIf { it.isNotBlank() }?.let { "#$it" } ?: ""
      return className + methodNameSuffix
    }

    fun getClassAndMethodNameFrom(config: SoongRunConfiguration): Pair<String?, String?> {
      // A null runTarget gives an empty list, so both names come back null. Text after a second
      // "#" is dropped.
      return config.runTarget?.split("#").orEmpty().let { classAndMethodName ->
        val className = classAndMethodName.getOrNull(0)
        val methodName = classAndMethodName.getOrNull(1)
        Pair(className, methodName)
      }
    }
  }
}
