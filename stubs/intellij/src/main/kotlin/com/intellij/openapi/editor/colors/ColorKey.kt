// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.ColorKey: the name of a colour of the scheme.
package com.intellij.openapi.editor.colors

import java.awt.Color

class ColorKey private constructor(val externalName: String, val defaultColor: Color?) {
  companion object {
    @JvmStatic fun createColorKey(externalName: String, defaultColor: Color? = null) = ColorKey(externalName, defaultColor)
  }
}
