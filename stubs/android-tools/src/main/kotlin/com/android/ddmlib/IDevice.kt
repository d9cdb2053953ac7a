// Stand-in for ddmlib's IDevice: a device adb reaches, by serial number, with the ABIs it runs.
package com.android.ddmlib

interface IDevice {
  val serialNumber: String

  val abis: List<String>

  /** The Android version it runs (`ro.build.version.sdk`). */
  val version: com.android.sdklib.AndroidVersion

  /** Whether adb runs as root on it. */
  val isRoot: Boolean

  /** The system property [name], or null when it is unset. */
  fun getProperty(name: String): String?

  /** A device's state as adb reports it. */
  enum class DeviceState { BOOTLOADER, OFFLINE, ONLINE, RECOVERY, SIDELOAD, UNAUTHORIZED, DISCONNECTED }
}
