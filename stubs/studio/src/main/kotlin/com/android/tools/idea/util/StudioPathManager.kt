// Stand-in for the IDE's com.android.tools.idea.util.StudioPathManager: where the IDE runs from. This host never runs
// from the IDE's sources; the binaries root is the system property studio.binaries.root, else the working folder.
package com.android.tools.idea.util

object StudioPathManager {
  @JvmStatic fun isRunningFromSources(): Boolean = false

  /** [relativePath] under the sources root; with no sources here, under the working folder. */
  @JvmStatic fun resolvePathFromSourcesRoot(relativePath: String): java.nio.file.Path =
    java.nio.file.Path.of(System.getProperty("user.dir")).resolve(relativePath)

  @JvmStatic fun getBinariesRoot(): String = System.getProperty("studio.binaries.root") ?: System.getProperty("user.dir")
}
