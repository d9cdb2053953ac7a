// Stand-in for the IntelliJ Platform's com.intellij.ui.components.fields.ExtendableTextComponent: a text field with
// clickable icons (extensions) at its end.
package com.intellij.ui.components.fields

import javax.swing.Icon

interface ExtendableTextComponent {
  fun setExtensions(vararg extensions: Extension)

  interface Extension {
    val icon: Icon
    val tooltip: String?
    val action: Runnable

    companion object {
      @JvmStatic
      fun create(icon: Icon, hoveredIcon: Icon, tooltip: String?, focusable: Boolean, action: Runnable): Extension =
        object : Extension {
          override val icon = icon
          override val tooltip = tooltip
          override val action = action
        }
    }
  }
}
