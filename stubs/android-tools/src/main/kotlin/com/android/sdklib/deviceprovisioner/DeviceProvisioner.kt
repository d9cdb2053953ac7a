// Stand-in for sdklib's DeviceProvisioner: offers each new adb device to the plugins by priority and lists all plugins' devices.
package com.android.sdklib.deviceprovisioner

import com.android.adblib.AdbSession
import com.android.adblib.ConnectedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DeviceProvisioner(scope: CoroutineScope, adbSession: AdbSession, plugins: List<DeviceProvisionerPlugin>) {
  val plugins = plugins.sortedByDescending { it.priority }
  val devices: StateFlow<List<DeviceHandle>> =
    combine(this.plugins.map { it.devices }) { lists -> lists.flatMap { it } }
      .stateIn(scope, SharingStarted.Eagerly, emptyList())

  init {
    scope.launch {
      val claimed = HashSet<ConnectedDevice>()
      adbSession.connectedDevices.collect { connected ->
        claimed.retainAll(connected.toSet())
        for (device in connected - claimed) {
          claimed += device
          launch { this@DeviceProvisioner.plugins.firstNotNullOfOrNull { it.claim(device) } }
        }
      }
    }
  }
}
