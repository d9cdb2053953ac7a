package com.android.tools.altlang.attach.process.impl

/**
 * A device event: a device was connected, disconnected or changed.
 */
sealed interface DeviceChange {
  /**
   * Devices are identified by a string, and data class equality compares only that string.
   */
  data class DeviceConnected(val device: String) : DeviceChange

  data class DeviceDisconnected(val device: String) : DeviceChange

  /**
   * The device changed; [changeMask] tells what changed.
   */
  data class DeviceChanged(val device: String, val changeMask: Int) : DeviceChange
}
