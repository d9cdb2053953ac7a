// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.PluginManager: finds the plug-in a class comes from.
// This host's plug-ins lie on the class path: a class's plug-in folder is the one holding its jar (or classes folder).
package com.intellij.ide.plugins

import java.nio.file.Path

object PluginManager {
  @JvmStatic
  fun getPluginByClass(aClass: Class<*>): IdeaPluginDescriptor? {
    val location = aClass.protectionDomain?.codeSource?.location ?: return null
    val folder = runCatching { Path.of(location.toURI()).parent }.getOrNull() ?: return null
    return object : IdeaPluginDescriptor {
      override fun isBundled() = true

      override val pluginPath: Path = folder
    }
  }
}
