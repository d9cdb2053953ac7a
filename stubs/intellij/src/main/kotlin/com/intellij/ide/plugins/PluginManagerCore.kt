// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.PluginManagerCore: installed plug-in descriptors, and the
// plug-ins the user turned off (their ids in <settings folder>/disabled_plugins.txt, not loaded from the next start on).
// The host stand-in loads plug-ins from the class path and installs none as such, so no id is found.
package com.intellij.ide.plugins

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.PluginId
import java.nio.file.Files
import java.nio.file.Path

object PluginManagerCore {
  @JvmStatic fun getPlugin(id: PluginId?): IdeaPluginDescriptor? = null

  private val disabledPluginsFile: Path get() = Path.of(PathManager.getConfigPath(), "disabled_plugins.txt")

  /** The ids of the turned-off plug-ins. */
  @JvmStatic
  fun disabledPluginIds(): Set<String> =
    if (Files.isRegularFile(disabledPluginsFile)) Files.readAllLines(disabledPluginsFile).map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    else emptySet()

  @JvmStatic fun isDisabled(id: PluginId): Boolean = id.idString in disabledPluginIds()

  /** Turns the plug-in off from the next start on; false when it was off already. */
  @JvmStatic
  fun disablePlugin(id: PluginId): Boolean {
    val disabled = disabledPluginIds()
    if (id.idString in disabled) return false
    Files.createDirectories(disabledPluginsFile.parent)
    Files.write(disabledPluginsFile, (disabled + id.idString).sorted())
    return true
  }
}
