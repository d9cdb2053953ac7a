/*
 * Runs a shell command on an Android device through an adblib session and returns only its
 * standard output as text.
 */
package com.android.tools.asfp.process.impl

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.shellAsText
import com.android.ddmlib.IDevice

/**
 * Something which can execute shell commands on a given device.
 */
interface ShellExecutor {
  suspend fun exec(device: IDevice, command: String): String

  companion object {
    fun create(adbSession: AdbSession): ShellExecutor {
      return object : ShellExecutor {
        override suspend fun exec(device: IDevice, command: String): String {
          // The device is matched by serial number alone, so the adblib session must be able to
          // see that serial.
          val deviceSelector = DeviceSelector.fromSerialNumber(device.serialNumber)
          // Any other part of the shell result besides stdout is dropped.
          return adbSession.deviceServices.shellAsText(deviceSelector, command).stdout
        }
      }
    }
  }
}
