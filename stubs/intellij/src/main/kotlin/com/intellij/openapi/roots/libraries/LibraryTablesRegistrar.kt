// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.libraries.LibraryTablesRegistrar: a project's
// library table, read from its workspace model. A library's roots are its class roots: a jar as a jar:// URL ("!/" at
// the end), a folder as a file:// URL.
package com.intellij.openapi.roots.libraries

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.LibraryEntity

class LibraryTablesRegistrar private constructor() {
  fun getLibraryTable(project: Project): LibraryTable = object : LibraryTable {
    override val libraries: Array<Library>
      get() = WorkspaceModel.getInstance(project).currentSnapshot.entities(LibraryEntity::class.java).map { of(it) }.toList().toTypedArray()
  }

  /** A library's roots as the project model names them. */
  private data class EntityLibrary(override val name: String, val classUrls: List<String>) : Library {
    override fun getUrls(rootType: OrderRootType): Array<String> = if (rootType == OrderRootType.CLASSES) classUrls.toTypedArray() else emptyArray()
  }

  companion object {
    private val instance = LibraryTablesRegistrar()

    @JvmStatic fun getInstance(): LibraryTablesRegistrar = instance

    /** The library of the project model's [entity]. */
    internal fun of(entity: LibraryEntity): Library = EntityLibrary(entity.name, entity.roots.map { root ->
      val url = VfsUtilCore.pathToUrl(root.toAbsolutePath().normalize().toString())
      if (root.fileName?.toString()?.endsWith(".jar") == true) "jar" + url.removePrefix("file") + "!/" else url
    })
  }
}
