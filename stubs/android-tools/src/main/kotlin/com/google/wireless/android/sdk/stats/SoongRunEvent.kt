// Stand-in for the analytics message com.google.wireless.android.sdk.stats.SoongRunEvent: a Soong run or deploy
// configuration was started, with a builder in the protobuf style (nothing is sent anywhere).
package com.google.wireless.android.sdk.stats

class SoongRunEvent private constructor(val command: Command, val lunchTarget: String, val onDevice: Boolean) {
  enum class Command { UNKNOWN, ADEVICE, FLASHALL }

  class Builder {
    private var command = Command.UNKNOWN
    private var lunchTarget = ""
    private var onDevice = false

    fun setCommand(value: Command) = apply { command = value }
    fun setLunchTarget(value: String) = apply { lunchTarget = value }
    fun setOnDevice(value: Boolean) = apply { onDevice = value }
    fun build() = SoongRunEvent(command, lunchTarget, onDevice)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
