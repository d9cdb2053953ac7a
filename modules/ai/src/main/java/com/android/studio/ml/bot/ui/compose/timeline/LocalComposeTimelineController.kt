package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.staticCompositionLocalOf

/** The controller of the chat timeline being composed (provided by [ChatTimeline]). */
val LocalComposeTimelineController = staticCompositionLocalOf<ComposeTimelineController> {
  error("No chat timeline controller is provided here")
}
