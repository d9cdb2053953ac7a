// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.EditorColorsUtil.
package com.intellij.openapi.editor.colors

import java.awt.Color

object EditorColorsUtil {
  /** The colour of [key] (this host's one scheme gives each key its default). */
  @JvmStatic fun getGlobalOrDefaultColor(key: ColorKey): Color? = key.defaultColor
}
