// Stand-in for adblib's DeviceSelector: names a device by its serial number ("host:port" for the device stand-in).
package com.android.adblib

class DeviceSelector private constructor(val serialNumber: String) {
  companion object {
    fun fromSerialNumber(serialNumber: String) = DeviceSelector(serialNumber)
  }
}
