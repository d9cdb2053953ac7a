package com.android.tools.cuttlefish

import com.android.adblib.ConnectedDevice
import com.android.sdklib.deviceprovisioner.DeviceState

/**
 * The state of a Cuttlefish device handle: the [DeviceState] it publishes, the adb connection it
 * is on, and the boot session that a [BootStatusUpdate] must match.
 */
internal data class InternalState(
  val state: DeviceState,
  val connectedDevice: ConnectedDevice? = null,
  val session: Int = 0,
)
