package com.android.studio.ml.bot.ui.compose.components

/** The phases of the avatar's progress ring: none, starting, running, and winding down. */
internal enum class GeneratingState {
  Idle,
  Initial,
  Running,
  Finishing,
}
