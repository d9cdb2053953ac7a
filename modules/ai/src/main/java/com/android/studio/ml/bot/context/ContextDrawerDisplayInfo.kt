package com.android.studio.ml.bot.context

import org.jetbrains.jewel.ui.icon.IconKey

/**
 * How a [ChatContextProvider] shows in the context drawer: its name, the [value] it holds now (e.g. the current
 * file's name), its icon, how many attachments it adds ([count]), whether they come from this machine, a tooltip, and
 * whether it is switched on before the user toggles it.
 */
data class ContextDrawerDisplayInfo(
  val displayName: String,
  val value: String?,
  val icon: IconKey?,
  val count: Int,
  val isLocal: Boolean,
  val tooltip: String? = null,
  val enabledByDefault: Boolean = true,
)
