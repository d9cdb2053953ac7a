// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.ContentEntry: a module's content folder with its
// source and excluded folders.
package com.intellij.openapi.roots

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.jps.model.module.JpsModuleSourceRootType

/**
 * Holds source and exclude folders in lists; an exclude URL already added returns its existing
 * folder.
 */
class ContentEntry(val file: VirtualFile?) {
  private val sources = mutableListOf<SourceFolder>()
  private val excludes = mutableListOf<ExcludeFolder>()

  val sourceFolders: Array<SourceFolder>
    get() = sources.toTypedArray()

  val excludeFolders: Array<ExcludeFolder>
    get() = excludes.toTypedArray()

  fun getSourceFolders(rootType: JpsModuleSourceRootType<*>): List<SourceFolder> = sources.filter { it.rootType == rootType }

  fun addSourceFolder(url: String, rootType: JpsModuleSourceRootType<*>, externalSource: ProjectModelExternalSource?): SourceFolder =
    SourceFolder(url, rootType, externalSource).also { sources += it }

  fun removeSourceFolder(folder: SourceFolder) {
    sources -= folder
  }

  fun addExcludeFolder(url: String): ExcludeFolder =
    excludes.firstOrNull { it.url == url } ?: ExcludeFolder(url).also { excludes += it }
}
