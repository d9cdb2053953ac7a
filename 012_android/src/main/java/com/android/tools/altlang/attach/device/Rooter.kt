/*
 * Asks the adb daemon on the device with the given serial number to restart as root, through the
 * shared adb session's device services.
 */
package com.android.tools.altlang.attach.device

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector

interface Rooter {
  suspend fun root(serialNumber: String, unroot: Boolean = false)

  companion object {
    fun create(adbSession: AdbSession): Rooter {
      return object : Rooter {
        override suspend fun root(serialNumber: String, unroot: Boolean) {
          adbSession.deviceServices.root(DeviceSelector.fromSerialNumber(serialNumber))
        }
      }
    }
  }
}
