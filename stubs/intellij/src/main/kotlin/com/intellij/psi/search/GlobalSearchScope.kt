// Stand-in for the IntelliJ Platform's com.intellij.psi.search.GlobalSearchScope: the files a search covers. This host
// has no libraries or SDKs in its model, so a project's scopes are the files under its folder.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

open class GlobalSearchScope(private val root: Path?) {
  open fun contains(file: VirtualFile): Boolean = root != null && file.toNioPath().toAbsolutePath().normalize().startsWith(root)

  companion object {
    /** The files any of [scopes] covers. */
    @JvmStatic
    fun union(scopes: Collection<GlobalSearchScope>): GlobalSearchScope = object : GlobalSearchScope(null) {
      override fun contains(file: VirtualFile): Boolean = scopes.any { it.contains(file) }
    }

    @JvmStatic
    fun allScope(project: Project): GlobalSearchScope = projectScope(project)

    @JvmStatic
    fun projectScope(project: Project): GlobalSearchScope =
      GlobalSearchScope(project.basePath?.let { Path.of(it).toAbsolutePath().normalize() })
  }
}
