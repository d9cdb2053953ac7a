// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.Project.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** An open folder: its project services and message bus. */
interface Project : ComponentManager, com.intellij.openapi.util.UserDataHolder {
  val name: String

  /** The folder's path, with '/' separators. */
  val basePath: String?

  val isOpen: Boolean

  val isDefault: Boolean
    get() = false

  val baseDir: VirtualFile
    get() = LocalFileSystem.getInstance().findFileByPath(basePath!!)!!
}
