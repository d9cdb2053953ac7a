package com.android.tools.altlang.attach.device

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector

/**
 * Root a device over an open ADB connection.
 */
class AdbSessionRooter(private val adbSession: AdbSession) : Rooter {
  override suspend fun root(serialNumber: String, unroot: Boolean) {
    // The device is chosen by serial number, and the root request goes through the session's
    // device services.
    val device = DeviceSelector.fromSerialNumber(serialNumber)
    adbSession.deviceServices.root(device)
  }
}
