// Stand-in for the IDE's com.android.tools.idea.util.StudioPathManager: where the IDE runs from. This host never runs
// from the IDE's sources; the binaries root is the system property studio.binaries.root, else the working folder.
package com.android.tools.idea.util

object StudioPathManager {
  @JvmStatic fun isRunningFromSources(): Boolean = false

  @JvmStatic fun getBinariesRoot(): String = System.getProperty("studio.binaries.root") ?: System.getProperty("user.dir")
}
