package com.android.studio.ml.bot.ui.compose

/** Debug switches of the chat window's composables, from system properties. */
interface StudioBotComposeFlags {
  /** Whether the timeline animates its appearance always, also where it would not (`-Dstudiobot.debug.timeline.animated.appearance=true`). */
  val isDebugTimelineAnimatedAppearance: Boolean
    get() = java.lang.Boolean.getBoolean("studiobot.debug.timeline.animated.appearance")

  companion object {
    private val instance = object : StudioBotComposeFlags {}

    fun getInstance(): StudioBotComposeFlags = instance
  }
}
