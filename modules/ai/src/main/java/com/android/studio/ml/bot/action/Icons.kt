package com.android.studio.ml.bot.action

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/** The icons of the chat's session actions (plain placeholder images). */
object Icons {
  val Delete = IntelliJIconKey("icons/sml/delete.png", "icons/sml/delete.png", Icons::class.java)
}
