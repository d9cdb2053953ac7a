/*
 * Finds the bundled project templates zip, looking first in the installed plugin's directory and
 * then, when running from sources, under the binaries root.
 */
package com.android.tools.idea.npw.templateengine.services

import com.android.tools.idea.util.StudioPathManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

private fun getDefaultZipPath(): Path {
  // Any null along the chain, from a missing plugin or an absent zip on disk, falls through to the
  // next lookup.
  val path = PluginManagerCore.getPlugin(PluginId.getId("org.jetbrains.android"))
    ?.pluginPath
    ?.resolve("resources/templates/android-project-templates.zip")
    ?.takeIf { Files.exists(it) }
  if (path != null) return path

  // When running from sources, fall back to the zip in the binaries root.
  if (StudioPathManager.isRunningFromSources()) {
    val devPath = Paths
      .get(StudioPathManager.getBinariesRoot())
      .resolve("tools/vendor/google/android-cli/create/templates/android-project-templates.zip")
      .takeIf { Files.exists(it) }
    if (devPath != null) return devPath
  }

  // Reached when neither location holds the file.
  throw IllegalStateException("Bundled templates package not found.")
}
