// Stand-in for the analytics message com.google.wireless.android.sdk.stats.SoongRunEvent: a Soong run or deploy
// configuration was started, with a builder in the protobuf style (nothing is sent anywhere).
package com.google.wireless.android.sdk.stats

class SoongRunEvent private constructor(
  val command: Command, val lunchTarget: String, val onDevice: Boolean, val runTarget: String,
) {
  enum class Command { UNKNOWN, ADEVICE, FLASHALL, ATEST }

  class Builder {
    private var command = Command.UNKNOWN
    private var lunchTarget = ""
    private var onDevice = false
    private var runTarget = ""

    fun setCommand(value: Command) = apply { command = value }
    fun setLunchTarget(value: String) = apply { lunchTarget = value }
    fun setOnDevice(value: Boolean) = apply { onDevice = value }
    fun setRunTarget(value: String) = apply { runTarget = value }
    fun build() = SoongRunEvent(command, lunchTarget, onDevice, runTarget)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
