// Stand-in for the IntelliJ Platform's com.intellij.ide.HelpTooltip: a rich tooltip's title, description and shortcut,
// shown as one text.
package com.intellij.ide

class HelpTooltip {
  private var title: String? = null
  private var description: String? = null
  private var shortcut: String? = null

  fun setTitle(title: String?): HelpTooltip = apply { this.title = title }

  fun setDescription(description: String?): HelpTooltip = apply { this.description = description }

  fun setShortcut(shortcut: String?): HelpTooltip = apply { this.shortcut = shortcut }

  override fun toString() = listOfNotNull(title, shortcut?.let { "($it)" }, description).joinToString(" ")
}
