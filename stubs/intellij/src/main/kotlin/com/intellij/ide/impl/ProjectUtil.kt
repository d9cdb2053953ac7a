// Stand-in for the IntelliJ Platform's com.intellij.ide.impl.ProjectUtil: opens a folder as a project and records the
// folder a new project was made in.
package com.intellij.ide.impl

import com.intellij.ide.RecentProjectsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.PlatformProjectConfigurator
import com.intellij.projectImport.ProjectOpenProcessor
import kotlinx.coroutines.runBlocking
import java.nio.file.Path

object ProjectUtil {
  /**
   * Opens the folder [path] through the first project open processor that can open it, else as a plain project, which
   * the directory project configurator gives a module before its startup activities run.
   */
  @JvmStatic fun openOrImport(path: Path): Project? {
    val dir = path.toAbsolutePath().normalize()
    val file = LocalFileSystem.getInstance().findFileByNioFile(dir)
    val processor = file?.let { ProjectOpenProcessor.getImportProvider(it) }
    return processor?.let { runBlocking { it.openProjectAsync(file, null, false) } }
      ?: ProjectManager.getInstance().openProject(dir.toString()) { PlatformProjectConfigurator.configureProject(it, dir) }
  }

  /** The parent of [projectDir] becomes the suggested place of the next new project. */
  @JvmStatic fun updateLastProjectLocation(projectDir: Path) {
    RecentProjectsManager.getInstance().lastProjectCreationLocation =
      projectDir.toAbsolutePath().normalize().parent?.toString()?.replace('\\', '/')
  }
}
