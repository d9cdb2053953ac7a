// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.PluginManagerConfigurable: this host has no plug-in marketplace, so the page says so.
package com.intellij.ide.plugins

import com.intellij.openapi.options.Configurable
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel

class PluginManagerConfigurable : Configurable {
  private var marketplaceQuery: String? = null

  /** Opens the page on a marketplace search for [option]. */
  fun openMarketplaceTab(option: String) {
    marketplaceQuery = option
  }

  override fun getDisplayName() = "Plugins"

  override fun createComponent(): JComponent =
    JLabel("<html>Marketplace search: <b>${marketplaceQuery.orEmpty()}</b><br>This host has no plug-in marketplace; plug-ins are the modules on its class path.</html>")
      .apply { border = BorderFactory.createEmptyBorder(16, 16, 16, 16) }
}
