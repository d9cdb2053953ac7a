// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.PluginManagerCore: installed plug-in descriptors.
// The host stand-in loads plug-ins from the class path and installs none as such, so no id is found.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId

object PluginManagerCore {
  @JvmStatic fun getPlugin(id: PluginId?): IdeaPluginDescriptor? = null
}
