// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.ex.Settings: the settings tree of an open settings
// dialog, found through the data context of a page's components (this host's dialog: the registered pages).
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable

abstract class Settings {
  /** The page with [id] in the tree, or null. */
  abstract fun find(id: String): Configurable?

  /** Shows [configurable] in the dialog. */
  abstract fun select(configurable: Configurable?)

  companion object {
    @JvmField
    val KEY: DataKey<Settings> = DataKey.create("SettingsEditor")
  }
}
