// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.IdeaPluginDescriptor: an installed plug-in.
package com.intellij.ide.plugins

interface IdeaPluginDescriptor {
  fun isBundled(): Boolean

  /** The plug-in's folder or jar; this host's plug-ins lie on the class path and have none. */
  val pluginPath: java.nio.file.Path?
    get() = null
}
