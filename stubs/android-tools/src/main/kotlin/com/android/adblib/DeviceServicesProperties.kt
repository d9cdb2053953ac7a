// Stand-in for adblib's AdbDeviceServices.deviceProperties extension: the properties of the device [device] names.
package com.android.adblib

fun AdbDeviceServices.deviceProperties(device: DeviceSelector): DeviceProperties =
  addressOf(device.serialNumber)!!.let { (host, port) -> DeviceProperties(ConnectedDevice(host, port)) }
