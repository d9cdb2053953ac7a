// Stand-in for the IntelliJ Platform's com.intellij.ide.impl.ProjectUtil: records the folder a new project was made in.
package com.intellij.ide.impl

import com.intellij.ide.RecentProjectsManager
import java.nio.file.Path

object ProjectUtil {
  /** The parent of [projectDir] becomes the suggested place of the next new project. */
  @JvmStatic fun updateLastProjectLocation(projectDir: Path) {
    RecentProjectsManager.getInstance().lastProjectCreationLocation =
      projectDir.toAbsolutePath().normalize().parent?.toString()?.replace('\\', '/')
  }
}
