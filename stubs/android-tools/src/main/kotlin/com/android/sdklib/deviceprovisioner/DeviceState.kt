// Stand-in for sdklib's DeviceState: a device is connected over adb or not.
package com.android.sdklib.deviceprovisioner

import com.android.adblib.ConnectedDevice

sealed class DeviceState {
  abstract val properties: DeviceProperties
  abstract val isTransitioning: Boolean
  abstract val status: String

  /** Connected and booted. */
  open val isReady: Boolean get() = false

  /** Connected over adb. */
  val isOnline: Boolean get() = this is Connected

  /** The adb device, while connected. */
  open val connectedDevice: ConnectedDevice? get() = null

  data class Disconnected(
    override val properties: DeviceProperties,
    override val isTransitioning: Boolean = false,
    override val status: String = "Offline",
  ) : DeviceState()

  data class Connected(
    override val properties: DeviceProperties,
    override val isTransitioning: Boolean,
    override val isReady: Boolean,
    override val status: String,
    override val connectedDevice: ConnectedDevice,
  ) : DeviceState()
}
