/*
 * Connects a run configuration's editor fields to an atest launch. The text fields and checkbox
 * hold the test class, method, extra args and device toggle. resetEditorFrom copies a config into
 * them, and applyEditorTo writes them back, storing the run target as Class#method.
 * getRunProfileState reads the stored targets, may pick a device serial, and merges environment
 * variables. When the process starts, it runs bash to source envsetup, lunch, then atest, and logs
 * a usage event.
 */
package com.android.tools.asfp.run.handlers

import com.android.tools.analytics.UsageTracker
import com.android.tools.analytics.withProjectId
import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.run.SoongRunConfiguration
import com.android.tools.asfp.run.handlers.SoongRunConfigurationHandler.Companion.getClassAndMethodNameFrom
import com.android.tools.asfp.run.handlers.SoongRunConfigurationHandler.Companion.getTargetFrom
import com.google.common.annotations.VisibleForTesting
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.SoongRunEvent
import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessHandlerFactory
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.android.tools.idea.run.editor.DeployTargetContext
import org.jetbrains.android.util.AndroidBundle
import javax.swing.JComponent

/** Runs Android tests via atest. */
class TestRunConfigurationHandler(parentConfig: SoongRunConfiguration) :
  SoongRunConfigurationHandler {

  companion object {
    const val ID = "TestRunConfigurationHandler"

    fun newHandler(
      config: SoongRunConfiguration,
      className: String,
      methodName: String?,
    ): TestRunConfigurationHandler {
      config.runTarget = getTargetFrom(className, methodName)
      return importHandlerFrom(config)
    }

    fun importHandlerFrom(config: SoongRunConfiguration): TestRunConfigurationHandler {
      return TestRunConfigurationHandler(config)
    }

    /**
     * Builds a bash command so atest can be run from within the root of an Android source
     * directory.
     */
    fun getAtestCommand(
      lunchTarget: String,
      runTarget: String,
      commandArgs: List<String>,
      deviceSerial: String?,
    ): List<String> {
      // A serial gives --serial='SER' so atest targets that device. Without one, --host makes
      // atest run host-side.
      val atestFlags: String = deviceSerial?.let { "--serial=${shellQuote(it)}" } ?: "--host"
      // The prefix puts one space before the args. For example, args ["-v"] with no serial give "
      // '-v' --host".
      val atestArgsString =
        (commandArgs.map(::shellQuote) + atestFlags)
          .joinToString(" ", prefix = " ")
          .takeUnless(String::isBlank)
          ?: ""
      val atestCommand = "atest ${shellQuote(runTarget)}${atestArgsString}"
      // The three steps are chained with &&, so atest runs only if envsetup and lunch succeed. For
      // example, lunch target L, run target FooTest#bar and no args give ["/bin/bash", "-c",
      // "source build/envsetup.sh && lunch 'L' && atest 'FooTest#bar' --host"].
      return listOf("/bin/bash", "-c") +
        listOf("source build/envsetup.sh", "lunch %s".format(shellQuote(lunchTarget)), atestCommand)
          .joinToString(" && ")
    }

    /** Wraps [value] in single quotes so bash passes it through as one literal word. */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * onDevice is true exactly when a device serial was passed.
     */
    fun logTestEvent(
      project: Project,
      lunchTarget: String,
      runTarget: String,
      deviceSerial: String?,
    ) {
      val event =
        AndroidStudioEvent.newBuilder()
          .setKind(AndroidStudioEvent.EventKind.SOONG_RUN_EVENT)
          .setSoongRunEvent(
            SoongRunEvent.newBuilder()
              .setCommand(SoongRunEvent.Command.ATEST)
              .setRunTarget(runTarget)
              .setLunchTarget(lunchTarget)
              .setOnDevice(deviceSerial != null)
          )
          .withProjectId(project)

      UsageTracker.log(event)
    }
  }

  @get:VisibleForTesting val testClassTextField = JBTextField()

  @get:VisibleForTesting val testMethodTextField = JBTextField()

  private val atestCommandArgsTextField = JBTextField()

  @get:VisibleForTesting val deployToDeviceCheckBox = JBCheckBox("Deploy to device")

  /**
   * This init must stay below the field initializers, because resetEditorFrom writes to those
   * fields and Kotlin runs initializers in declaration order.
   */
  init {
    resetEditorFrom(parentConfig)
  }

  private val testClass: String
    get() = testClassTextField.text.trim()

  /**
   * A blank method becomes null, so getTargetFrom and suggestedName leave out the '#' suffix.
   */
  private val testMethod: String?
    get() = testMethodTextField.text.trim().takeIf(String::isNotBlank)

  // to strip empty-strings
  fun getAtestCommandArgs(): List<String> =
    atestCommandArgsTextField.text
      .trim()
      .split(Regex("\\s+"))
      .filter(String::isNotBlank)

  private val deployToDevice: Boolean
    get() = deployToDeviceCheckBox.isSelected

  override val suggestedName: String
    get() {
      // For example, class "com.a.FooTest" with method "bar" gives "FooTest#bar".
      val className = testClass.substringAfterLast(".")
      val methodSuffix = testMethod?.let { "#$it" } ?: ""
      return className + methodSuffix
    }

  override fun getRunProfileState(
    executor: Executor,
    environment: ExecutionEnvironment,
  ): RunProfileState {
    val project = environment.project
    // The cast throws ClassCastException if the run profile is any other type.
    val runConfig = environment.runProfile as SoongRunConfiguration

    // A missing working directory, lunch target or run target stops the run here, before any
    // device is launched.
    val workingDir = runConfig.workingDirectory ?: throw ExecutionException("Working directory not found.")
    val lunchTarget = runConfig.activeLunchTarget ?: throw ExecutionException("Lunch target not found.")
    val runTarget = runConfig.runTarget ?: throw ExecutionException("Run target not found.")
    val deviceSerial =
      if (runConfig.deployToDevice) {
        val context = DeployTargetContext()
        val targetProvider = context.currentDeployTargetProvider
        val deployTarget = targetProvider.getDeployTarget(project)
        val deviceFuture = deployTarget.launchDevices(project)
        // Only the first launched device is used. get() blocks until that device's future
        // completes.
        val targetDevice = deviceFuture.devices.getOrNull(0)?.launchedDevice?.get()
        // If no device is found, the run fails with the bundled deployment message rather than
        // falling back to host mode.
        targetDevice?.serialNumber
          ?: throw ExecutionException(
            AndroidBundle.message("deployment.target.not.found"),
          )
      } else {
        null
      }
    val runConfigEnvVars = runConfig.environmentVariables
    // Project-level variables go in first, so config variables with the same key override them.
    val envVars = buildMap {
      if (runConfigEnvVars.shouldInheritFromConfig) {
        putAll(AsfpProjectManager.getInstance(project).environmentVariables)
      }
      putAll(runConfigEnvVars.vars)
    }
    return object : CommandLineState(environment) {
      /**
       * The command is built and the event logged only when the process actually starts. The extra
       * args are read from the editor text field at that moment.
       */
      override fun startProcess(): ProcessHandler {
        val cmd =
          GeneralCommandLine(getAtestCommand(lunchTarget, runTarget, getAtestCommandArgs(), deviceSerial))
            .withWorkDirectory(workingDir).withEnvironment(envVars)
        logTestEvent(project, lunchTarget, runTarget, deviceSerial)
        return ProcessHandlerFactory.getInstance().createColoredProcessHandler(cmd)
      }
    }
  }

  override fun resetEditorFrom(config: SoongRunConfiguration) {
    // The run target is split on '#', so "Foo#bar" gives class "Foo" and method "bar". A null run
    // target gives nulls for both.
    val (className, methodName) = getClassAndMethodNameFrom(config)
    testClassTextField.text = className
    testMethodTextField.text = methodName
    // Args are joined with single spaces and later split on whitespace, so an argument containing
    // a space comes back as two arguments.
    atestCommandArgsTextField.text = config.atestCommandArgs.joinToString(" ")
    deployToDeviceCheckBox.isSelected = config.deployToDevice
  }

  override fun applyEditorTo(config: SoongRunConfiguration) {
    config.handlerId = ID
    config.runTarget = getTargetFrom(testClass, testMethod)
    config.atestCommandArgs = getAtestCommandArgs()
    config.deployToDevice = deployToDevice
  }

  /**
   * Each access builds a new panel around the same field instances, so all panels share the same
   * editor state.
   */
  override val settingsEditorUI: JComponent
    get() =
      panel {
        group("Android Test") {
          row("Test class:") { cell(testClassTextField).align(AlignX.FILL) }
          row("Test method:") { cell(testMethodTextField).align(AlignX.FILL) }
          row("Command args:") { cell(atestCommandArgsTextField).align(AlignX.FILL) }
            .rowComment(
              "Space-separated list of args for " +
                "<a href='https://source.android.com/docs/core/tests/development/atest#optional-args'>atest</a>"
            )
          row { cell(deployToDeviceCheckBox).align(AlignX.RIGHT) }
        }
        separator(JBColor.LIGHT_GRAY)
      }
}
