/*
 * Wraps an icon loaded by IconLoader, with the path resolved against the AsfpIcons class, and
 * forwards painting and size queries to it.
 */
package com.android.tools.asfp.icons

import com.intellij.openapi.util.IconLoader
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** Generic class for loading an icon from the icons directory. */
class AsfpIcon(val path: String) : Icon {
  /**
   * The icon is looked up once, when this object is built, and each method below delegates to that
   * one instance.
   */
  private val inner = IconLoader.getIcon(path, AsfpIcons::class.java)

  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {
    inner.paintIcon(c, g, x, y)
  }

  override fun getIconWidth(): Int {
    return inner.iconWidth
  }

  override fun getIconHeight(): Int {
    return inner.iconHeight
  }
}
