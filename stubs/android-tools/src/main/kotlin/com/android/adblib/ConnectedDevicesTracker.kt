// Stand-in for adblib's ConnectedDevicesTracker: the devices a session has connected.
package com.android.adblib

class ConnectedDevicesTracker internal constructor(private val session: AdbSession) {
  val connectedDevices get() = session.connectedDevices
}

/** The tracker of this session's connected devices. */
val AdbSession.connectedDevicesTracker: ConnectedDevicesTracker
  get() = ConnectedDevicesTracker(this)

/** The connected device named [serialNumber]; null when none is. */
fun ConnectedDevicesTracker.device(serialNumber: String): ConnectedDevice? =
  connectedDevices.value.firstOrNull { it.deviceInfoFlow.value.serialNumber == serialNumber }
