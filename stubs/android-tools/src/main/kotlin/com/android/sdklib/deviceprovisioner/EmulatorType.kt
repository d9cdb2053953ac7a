// Stand-in for sdklib's EmulatorType.
package com.android.sdklib.deviceprovisioner

enum class EmulatorType {
  ANDROID,
  CUTTLEFISH,
}
