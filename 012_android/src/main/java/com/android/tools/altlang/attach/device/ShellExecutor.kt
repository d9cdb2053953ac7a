/*
 * Runs a shell command on a device chosen by serial number and returns its stdout, stderr and exit
 * code, logging stderr when the command fails.
 */
package com.android.tools.altlang.attach.device

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.shellAsText
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

interface ShellExecutor {
  suspend fun exec(serialNumber: String, command: String): ShellResult

  data class ShellResult(val stdout: String,
                         val stderr: String,
                         val exitCode: Int)

  companion object {
    fun create(adbSession: AdbSession, log: Logger = logger<ShellExecutor>()): ShellExecutor {
      return object : ShellExecutor {
        override suspend fun exec(serialNumber: String, command: String): ShellResult {
          val selector: DeviceSelector = DeviceSelector.fromSerialNumber(serialNumber)
          val result = adbSession.deviceServices.shellAsText(selector, command)
          // A nonzero exit is only logged; the result is still returned, so callers must check
          // exitCode themselves.
          if (result.exitCode != 0) {
            log.warn("ShellExecutor:${result.stderr}")
          }
          // Only stderr is trimmed, so "  denied\n" becomes "denied"; stdout keeps its whitespace.
          return ShellResult(result.stdout, result.stderr.trim().trim('\n'), result.exitCode)
        }
      }
    }
  }
}
