/*
 * Builds and launches an atest run for one target, either on the host or on a single selected
 * device. The constructor turns the argument and environment options into a task context. The
 * command line is then assembled lazily from the target, the context's arguments and a device or
 * host flag. Creating a process handler passes this task to SoongTestTaskProcessHandler, which
 * watches the run's output for its logs directory.
 */
package com.android.tools.asfp.soong.build

import com.intellij.execution.CommandLineUtil
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.project.Project
import com.android.tools.idea.run.editor.DeployTargetContext
import java.util.UUID

class SoongTestTask(
  val project: Project,
  val target: String,
  val isDeviceTest: Boolean,
  val additionalArgs: List<String> = emptyList(),
  val useProjectArgs: Boolean = false,
  val additionalEnv: Map<String, String> = emptyMap(),
  val useProjectEnv: Boolean = true,
  override val uuid: UUID = UUID.randomUUID()
) : AbstractSoongTask() {

  private val taskContext = SoongTaskContext.create(
    project, additionalArgs, useProjectArgs, additionalEnv, useProjectEnv
  )

  override val taskType: TaskType = TaskType.TEST

  /**
   * Lazy, so the device lookup, and the error thrown when no device is found, happen on first
   * access rather than at construction. Example: target foo with no extra arguments and device
   * serial abc gives atest foo -s abc.
   */
  override val commandLine: GeneralCommandLine by lazy {
    val deviceSerial = getDeviceSerial()
    val deviceName = if (deviceSerial != null) listOf(DEVICE_FLAG, deviceSerial) else listOf(HOST_FLAG)
    val testArgs = (listOf(target) + taskContext.args + deviceName).map(CommandLineUtil::posixQuote)
    val testCmd = (listOf(TEST_CMD) + testArgs).joinToString(" ")
    taskContext.buildCommandLine(testCmd)
  }

  override fun createProcessHandler(processListeners: List<ProcessListener>): SoongTestTaskProcessHandler {
    return SoongTestTaskProcessHandler(this, processListeners)
  }

  private fun getDeviceSerial(): String? {
    if (!isDeviceTest) return null

    val deployTargetContext = DeployTargetContext()
    val deployTarget = deployTargetContext.currentDeployTargetProvider.getDeployTarget(project)
    val devices = deployTarget.launchDevices(project).devices
    // The test runs on the first selected device
    val device = devices.firstOrNull()
    return device?.launchedDevice?.get()?.serialNumber ?: error("No device found for on-device test")
  }

  companion object {
    private const val TEST_CMD = "atest"
    private const val HOST_FLAG = "--host"
    private const val DEVICE_FLAG = "-s"
  }
}
