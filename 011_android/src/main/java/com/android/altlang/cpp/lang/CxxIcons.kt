package com.android.altlang.cpp.lang

import com.intellij.ui.IconManager
import javax.swing.Icon

/**
 * File type SVG icons, loaded through the platform icon manager.
 */
object CxxIcons {
  /**
   * Loads through this class's own loader, so the paths resolve against this plugin's resources.
   */
  private fun load(path: String): Icon =
    IconManager.getInstance().getIcon(path, CxxIcons::class.java.classLoader)

  val Cpp: Icon = load("icons/fileTypes/cpp.svg")

  val C: Icon = load("icons/fileTypes/c.svg")

  val H: Icon = load("icons/fileTypes/h.svg")
}
