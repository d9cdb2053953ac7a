// Stand-in for sdklib's PhysicalDeviceProvisionerPlugin: the lowest-priority plugin, which claims every adb device
// that no other plugin owns, as a connected device described by its getprop properties.
package com.android.sdklib.deviceprovisioner

import com.android.adblib.ConnectedDevice
import com.android.adblib.deviceProperties
import com.android.adblib.serialNumber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PhysicalDeviceProvisionerPlugin(private val scope: CoroutineScope) : DeviceProvisionerPlugin {
  override val priority: Int = 0

  private val handles = MutableStateFlow<List<DeviceHandle>>(emptyList())
  override val devices: StateFlow<List<DeviceHandle>> = handles

  override suspend fun claim(device: ConnectedDevice): DeviceHandle {
    val properties = runCatching { device.deviceProperties().all().associate { it.name to it.value } }.getOrDefault(emptyMap())
    val deviceProperties = DeviceProperties.Builder().apply {
      readCommonProperties(properties)
      deviceType = DeviceType.HANDHELD
      isVirtual = false
    }.build()
    val state = DeviceState.Connected(
      deviceProperties,
      isTransitioning = false,
      isReady = properties["sys.boot_completed"] == "1",
      status = "Connected",
      connectedDevice = device,
    )
    val handle = object : DeviceHandle {
      override val id = DeviceId(PLUGIN_ID, false, device.serialNumber)
      override val scope = this@PhysicalDeviceProvisionerPlugin.scope
      override val stateFlow = MutableStateFlow<DeviceState>(state)
    }
    handles.value += handle
    // The device leaves the list once adb no longer reaches it.
    scope.launch {
      device.deviceInfoFlow.first { it.deviceState != com.android.adblib.DeviceState.ONLINE }
      handles.value -= handle
    }
    return handle
  }

  companion object {
    const val PLUGIN_ID = "PhysicalDevice"
  }
}
