// Stand-in for adblib's ConnectedDevice: a device reached over TCP at host:port, named "host:port" (an emulator, reached
// on an adb port of adb's emulator range, "emulator-<console port>").
package com.android.adblib

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ConnectedDevice(val host: String, val port: Int) {
  internal val mutableDeviceInfo = MutableStateFlow(DeviceInfo(serialNumberOf(host, port), DeviceState.ONLINE))
  val deviceInfoFlow: StateFlow<DeviceInfo> = mutableDeviceInfo

  /** Values kept while the device stays connected. */
  val cache = CoroutineScopeCache()
}
