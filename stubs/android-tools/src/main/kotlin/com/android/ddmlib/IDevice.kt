// Stand-in for ddmlib's IDevice: a device adb reaches, by serial number, with the ABIs it runs.
package com.android.ddmlib

interface IDevice {
  val serialNumber: String

  val abis: List<String>

  /** A device's state as adb reports it. */
  enum class DeviceState { BOOTLOADER, OFFLINE, ONLINE, RECOVERY, SIDELOAD, UNAUTHORIZED, DISCONNECTED }
}
