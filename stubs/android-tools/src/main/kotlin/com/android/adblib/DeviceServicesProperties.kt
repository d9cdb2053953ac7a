// Stand-in for adblib's AdbDeviceServices.deviceProperties extension: the properties of the device [device] names.
package com.android.adblib

fun AdbDeviceServices.deviceProperties(device: DeviceSelector): DeviceProperties =
  DeviceProperties(ConnectedDevice(device.serialNumber.substringBeforeLast(':'), device.serialNumber.substringAfterLast(':').toInt()))
