// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.ListItemDescriptorAdapter: how a list shows an
// item (text, tooltip, icon, separator above it).
package com.intellij.openapi.ui.popup

import javax.swing.Icon

abstract class ListItemDescriptorAdapter<T> {
  abstract fun getTextFor(value: T): String?

  open fun getTooltipFor(value: T): String? = null

  open fun getIconFor(value: T): Icon? = null

  open fun hasSeparatorAboveOf(value: T): Boolean = false

  open fun getCaptionAboveOf(value: T): String? = null
}
