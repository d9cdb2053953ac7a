// Stand-in for the IDE's CommonTestType: the kinds of test source sets, run on the host or on a device.
package com.android.tools.idea.projectsystem

sealed interface CommonTestType {
  enum class HostTest : CommonTestType { UNIT_TEST }

  enum class DeviceTest : CommonTestType { ANDROID_TEST }
}
