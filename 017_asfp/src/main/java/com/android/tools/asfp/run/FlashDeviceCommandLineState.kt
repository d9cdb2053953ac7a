package com.android.tools.asfp.run

import com.android.ddmlib.IDevice
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessHandlerFactory
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project

/**
 * The [CommandLineState] for a [FlashDeviceRunConfiguration], defining a new process to be launched and managed.
 *
 * @property flashCommand The flash command to run as part of the configuration.
 * @property commandArgs Additional make args.
 * @property lunchTarget The Android make build product target (lunch target) command name.
 * @property targetDevice The device to flash.
 * @property workingDirectory The working directory upon which to run the flash command.
 * @property env The env used in the make build.
 * @property project The [Project] being run.
 */
class FlashDeviceCommandLineState(
    environment: ExecutionEnvironment,
    private val lunchTarget: String,
    private val flashCommand: FlashDeviceRunConfiguration.FlashCommand,
    private val commandArgs: List<String>,
    private val targetDevice: IDevice,
    private val workingDirectory: String,
    private val env: Map<String, String>,
    private val project: Project
): CommandLineState(environment) {

    override fun startProcess(): ProcessHandler {
        // The process runs the flash command for this lunch target against the device's serial
        // number, in the given directory, with the configured variables added to its environment.
        val commandLine = GeneralCommandLine(FlashDeviceRunConfiguration.getFlashDeviceCommand(lunchTarget, flashCommand, commandArgs, targetDevice.serialNumber)).withWorkDirectory(workingDirectory).withEnvironment(env)
        // Logging happens before the handler is created, so a flash whose process then fails to
        // start is still recorded.
        FlashDeviceRunConfiguration.logFlashEvent(project, lunchTarget, flashCommand)
        // A colored handler interprets ANSI escape codes, so build output keeps its colors in the
        // console.
        return ProcessHandlerFactory.getInstance().createColoredProcessHandler(commandLine)
    }
}
