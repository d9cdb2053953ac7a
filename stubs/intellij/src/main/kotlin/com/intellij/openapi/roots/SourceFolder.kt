// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.SourceFolder: a source root of a content entry.
package com.intellij.openapi.roots

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import org.jetbrains.jps.model.module.JpsModuleSourceRootType

class SourceFolder(val url: String, val rootType: JpsModuleSourceRootType<*>, val externalSource: ProjectModelExternalSource?) {
  val file: VirtualFile?
    get() = VirtualFileManager.getInstance().findFileByUrl(url)
}
