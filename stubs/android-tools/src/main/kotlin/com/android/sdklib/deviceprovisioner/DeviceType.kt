// Stand-in for sdklib's DeviceType.
package com.android.sdklib.deviceprovisioner

enum class DeviceType {
  HANDHELD,
  WEAR,
  TV,
  AUTOMOTIVE,
}
