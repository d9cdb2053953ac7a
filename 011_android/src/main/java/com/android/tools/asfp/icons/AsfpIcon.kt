/*
 * Wraps the icon loaded from a resource path, resolved against the AsfpIcons class, and forwards
 * painting and size queries to it.
 */
package com.android.tools.asfp.icons

import androidx.compose.runtime.internal.StabilityInferred
import com.intellij.openapi.util.IconLoader
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

@StabilityInferred(parameters = 0)
class AsfpIcon(val path: String) : Icon {
  private val inner = IconLoader.getIcon(path, AsfpIcons::class.java)

  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {
    inner.paintIcon(c, g, x, y)
  }

  override fun getIconWidth(): Int = inner.iconWidth

  override fun getIconHeight(): Int = inner.iconHeight
}
