// Stand-in for the IDE's com.android.tools.idea.streaming.emulator.EmulatorConfiguration: the AVD's hardware, as far as
// the dialogs ask.
package com.android.tools.idea.streaming.emulator

data class EmulatorConfiguration(
  val avdName: String,
  val hasHeartRateSensor: Boolean = false,
  /** The AVD's system image folder, when known. */
  val systemImage: java.nio.file.Path? = null,
)
