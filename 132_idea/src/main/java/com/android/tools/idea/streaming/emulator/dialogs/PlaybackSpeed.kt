package com.android.tools.idea.streaming.emulator.dialogs

/**
 * Represents a playback speed multiplier.
 */
enum class PlaybackSpeed(
  val multiplier: Int,
  val displayName: String,
) {
  SPEED_1X(1, "1X"),
  SPEED_2X(2, "2X"),
  SPEED_3X(3, "3X"),
  SPEED_4X(4, "4X"),
  SPEED_5X(5, "5X"),
  ;

  /**
   * Shows the display name, for example "2X", wherever the enum is rendered as text.
   */
  override fun toString(): String = displayName
}
