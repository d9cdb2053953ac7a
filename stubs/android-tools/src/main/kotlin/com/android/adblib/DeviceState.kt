// Stand-in for adblib's DeviceState: the adb state of a connected device.
package com.android.adblib

enum class DeviceState {
  ONLINE,
  OFFLINE,
  DISCONNECTED,
}
