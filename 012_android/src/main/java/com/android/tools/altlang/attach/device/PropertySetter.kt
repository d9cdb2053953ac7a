/*
 * Sets a device system property over adb, found by serial number, optionally followed by a reboot,
 * using a shared adb session.
 */
package com.android.tools.altlang.attach.device

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.shellAsText
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import java.io.IOException

interface PropertySetter {
  suspend fun setprop(serialNumber: String, name: String, value: String, reboot: Boolean = false)

  companion object {
    private val LOG: Logger
      get() = logger<PropertySetter>()

    fun create(adbSession: AdbSession): PropertySetter {
      return object : PropertySetter {
        override suspend fun setprop(serialNumber: String, name: String, value: String, reboot: Boolean) {
          val selector = DeviceSelector.fromSerialNumber(serialNumber)
          // Double quotes keep a value with spaces as one shell argument; the name is passed
          // unquoted.
          adbSession.deviceServices.shellAsText(selector, "setprop $name \"$value\"")
          if (reboot) {
            // A failed reboot is only logged; a failure of the setprop call propagates to the
            // caller.
            try {
              adbSession.deviceServices.shellAsText(selector, "reboot")
            }
            catch (cause: IOException) {
              LOG.warn("Unable to reboot device $serialNumber", cause)
            }
          }
        }
      }
    }
  }
}
