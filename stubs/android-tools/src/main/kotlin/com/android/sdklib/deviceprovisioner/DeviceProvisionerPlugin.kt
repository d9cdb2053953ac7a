// Stand-in for sdklib's DeviceProvisionerPlugin: claims adb devices and lists its own.
package com.android.sdklib.deviceprovisioner

import com.android.adblib.ConnectedDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface DeviceProvisionerPlugin {
  val priority: Int
  val devices: StateFlow<List<DeviceHandle>>

  /** Returns a handle for [device] when this plugin owns it, else null. */
  suspend fun claim(device: ConnectedDevice): DeviceHandle?

  val createDeviceAction: CreateDeviceAction?
    get() = null
  val createDeviceTemplateAction: CreateDeviceTemplateAction?
    get() = null
  val templates: StateFlow<List<DeviceTemplate>>
    get() = MutableStateFlow(emptyList())

  fun <T : Extension> extension(extensionClass: Class<T>): T? = null
}
