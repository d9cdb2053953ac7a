// Stand-in for the IntelliJ Platform's com.intellij.projectImport.ProjectOpenProcessor: opens folders of one kind
// (extension point com.intellij.projectOpenProcessor); the launcher opens a folder through the first that can.
package com.intellij.projectImport

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

abstract class ProjectOpenProcessor {
  abstract val name: String

  open val icon: Icon? get() = null

  open fun getIcon(file: VirtualFile): Icon? = icon

  abstract fun canOpenProject(file: VirtualFile): Boolean

  /** Null for a processor that opens only files given on the command line (see CommandLineProjectOpenProcessor). */
  open suspend fun openProjectAsync(virtualFile: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project? = null

  companion object {
    @JvmField
    val EXTENSION_POINT_NAME: ExtensionPointName<ProjectOpenProcessor> = ExtensionPointName.create("com.intellij.projectOpenProcessor")

    /** The first processor that can open [file]. */
    @JvmStatic
    fun getImportProvider(file: VirtualFile): ProjectOpenProcessor? = EXTENSION_POINT_NAME.extensionList.firstOrNull { it.canOpenProject(file) }
  }
}
