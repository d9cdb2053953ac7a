/*
 * Five fixed replay speeds, from one to five times, each shown by its label through toString.
 */
package com.android.tools.idea.streaming.emulator.dialogs

/**
 * Represents a playback speed multiplier.
 */
enum class SensorReplaySpeed(
  val multiplier: Float,
  val displayName: String,
) {
  SPEED_1X(1f, "1X"),
  SPEED_2X(2f, "2X"),
  SPEED_3X(3f, "3X"),
  SPEED_4X(4f, "4X"),
  SPEED_5X(5f, "5X"),
  ;

  override fun toString(): String = displayName
}
