// Stand-in for adblib's ConnectedDevice extensions.
package com.android.adblib

val ConnectedDevice.serialNumber: String
  get() = deviceInfoFlow.value.serialNumber

fun ConnectedDevice.deviceProperties(): DeviceProperties = DeviceProperties(this)
