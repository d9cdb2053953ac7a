package com.android.tools.cuttlefish

import com.android.adblib.ConnectedDevice
import com.android.adblib.DeviceState

/**
 * Notification that the [DeviceState] for a [ConnectedDevice] has changed. See also [ConnectedDeviceUpdate].
 */
internal data class ConnectedDeviceStateUpdate(val connectedDevice: ConnectedDevice, val deviceState: DeviceState) :
  CuttlefishDeviceHandleMessage
