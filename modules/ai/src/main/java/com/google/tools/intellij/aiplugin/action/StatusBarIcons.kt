package com.google.tools.intellij.aiplugin.action

import icons.SmlIcons
import javax.swing.Icon

/** The AI plug-in's status bar icons: the assistant's status bar states. */
object StatusBarIcons {
  @JvmField val Active: Icon = SmlIcons.StatusBar.Active
  @JvmField val Inactive: Icon = SmlIcons.StatusBar.Inactive
  @JvmField val Offline: Icon = SmlIcons.StatusBar.Offline
  @JvmField val Ignored: Icon = SmlIcons.StatusBar.Ignored
}
