package com.google.tools.intellij.aiplugin.action

import icons.SmlIcons
import javax.swing.Icon

/** The AI plug-in's action icons: the assistant's placeholder for AI actions. */
object ActionIcons {
  @JvmField val SuggestCommitMessage: Icon = SmlIcons.AiActionProvider
}
