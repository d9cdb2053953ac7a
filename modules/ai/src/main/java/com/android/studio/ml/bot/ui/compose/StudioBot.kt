package com.android.studio.ml.bot.ui.compose

import com.android.studio.ml.bot.StudioBotFlags

/** What the chat's composables read from the plug-in: its flags (read as `flags` and as `getFlags()`). */
object StudioBot {
  @get:JvmName("flags")
  val flags: StudioBotFlags
    get() = StudioBotFlags.getInstance()

  fun getFlags(): StudioBotFlags = flags
}
