// Stand-in for the IDE's ShellCommandInputProvider: sends `input [source] -d <display> <command> <args>` to a device's
// shell over adb and returns what the device answers.
package com.android.tools.idea.ui.input

import com.android.adblib.AdbDeviceServices
import com.android.adblib.DeviceSelector
import com.android.adblib.shellAsText
import com.intellij.openapi.project.Project

class ShellCommandInputProvider {
  /** The device's output of the input command, or its error and exit code when the command failed. */
  suspend fun input(project: Project, serialNumber: String, source: String, displayId: Int, command: String, args: String): String {
    val commandLine = listOf("input", source, "-d", displayId.toString(), command, args).filter { it.isNotBlank() }.joinToString(" ")
    val output = AdbDeviceServices().shellAsText(DeviceSelector.fromSerialNumber(serialNumber), commandLine)
    return if (output.exitCode == 0) output.stdout.trim().ifEmpty { "`$commandLine` sent" }
    else "`$commandLine` failed with exit code ${output.exitCode}: ${(output.stderr + output.stdout).trim()}"
  }
}
