/*
 * Small host checks used by the command-line wrapper.
 */
package org.melrator.android.cli.utils

import java.io.File
import org.melrator.android.cli.config.LumeConfigParser

/** True when [dir] holds a `project.lightbuild.yaml`. */
fun isLightbuildProjectDirectory(dir: File): Boolean = File(dir, LumeConfigParser.PROJECT_FILE).isFile

object CliOsInfo {
  /**
   * When os.name is unset, this gives false.
   */
  fun isWindows(): Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)
}
