/*
 * Describes one atest run in the project's source checkout and builds the bash command that
 * performs it. The repo path, lunch target, flags and environment are read from the project
 * configuration when the task is constructed, so a project without that configuration throws at
 * that point. createProcessHandler wraps the task in a handler that classifies the outcome, and
 * attaches each listener it is given.
 */
package com.android.tools.asfp.soong.build

import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.idea.run.editor.DeployTargetContext
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.project.Project
import java.util.UUID

data class SoongTestTask(
    override val project: Project,
    override val uuid: UUID = UUID.randomUUID(),
    val target: String,
    val isDeviceTest: Boolean,
    val additionalArgs: List<String> = listOf(),
    val useProjectArgs: Boolean = false,
    val additionalEnv: Map<String, String> = mapOf(),
    val useProjectEnv: Boolean = true,
) : AbstractSoongTask() {
    private val asfpConfig = AsfpProjectManager.getInstance(project).asfpConfig
        ?: throw IllegalArgumentException("Project config not initialized")
    private val workingDirectory = asfpConfig.repo
    private val lunchTarget = asfpConfig.lunch

    /**
     * Project flags come first and additionalArgs follow them; when useProjectArgs is false, only
     * additionalArgs are used.
     */
    private val args = (if (useProjectArgs) AsfpProjectManager.getInstance(project).buildFlags else listOf()) + additionalArgs
    /**
     * In a map plus map, keys in additionalEnv override project variables that have the same name.
     */
    private val env = (if (useProjectEnv) AsfpProjectManager.getInstance(project).environmentVariables else mapOf()) + additionalEnv

    override val taskType: TaskType = TaskType.TEST
    override val parentSync: UUID? = null

    private fun getDeviceSerial(): String? {
        if (!isDeviceTest) return null
        val deviceSelector = DeployTargetContext().currentDeployTargetProvider.getDeployTarget(project)!!
        val devices = deviceSelector.launchDevices(project)
        // Only the first device in the list is used; an empty list or any null step falls through
        // to the throw below.
        val device = devices.devices.getOrNull(0)?.launchedDevice?.get()?.serialNumber
        return device ?: throw IllegalStateException("No device found for on-device test")
    }

    override fun getCommandLine(): GeneralCommandLine {
        val target = target
        // For example, args ["-v"] gives " -v", while an empty list gives just the prefix " ",
        // which ifBlank turns into "" so that no stray space is added.
        val testArgs = args.joinToString(" ", prefix = " ").ifBlank { "" }
        // A device test adds " -s <serial>" and anything else adds " --host"; a device test with
        // no device throws here, before any command exists.
        val testDestination = getDeviceSerial()?.let { " -s $it" } ?: " --host"
        val testCmd = "atest $target$testArgs$testDestination"

        // The steps are chained with &&, so atest runs only if sourcing envsetup and then lunch
        // both succeed; lunch needs the functions that envsetup defines.
        val fullCommand = listOf(
            "source build/envsetup.sh",
            "lunch %s".format(lunchTarget),
            testCmd
        ).joinToString(" && ")

        return GeneralCommandLine()
            .withWorkDirectory(workingDirectory)
            .withEnvironment(env)
            .withExePath("/bin/bash")
            .withParameters("-c")
            .withParameters(fullCommand)
    }

    override fun createProcessHandler(processListeners: List<ProcessListener>): SoongTestTaskProcessHandler {
        return SoongTestTaskProcessHandler(this).apply {
            processListeners.forEach {
                addProcessListener(it, this@SoongTestTask)
            }
        }
    }
}
