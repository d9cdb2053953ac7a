// Stand-in for the IntelliJ Platform's com.intellij.psi.search.GlobalSearchScope: the files a search covers. This host
// has no libraries or SDKs in its model, so a project's scopes are the files under its folder.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

open class GlobalSearchScope(private val root: Path?) : SearchScope() {
  open fun contains(file: VirtualFile): Boolean = root != null && file.toNioPath().toAbsolutePath().normalize().startsWith(root)

  /** Whether the scope covers library files (this host's model has none, so only the everything scope does). */
  open val isSearchInLibraries: Boolean
    get() = false

  /** The files this scope or [other] covers. */
  fun union(other: GlobalSearchScope): GlobalSearchScope = union(listOf(this, other))

  /** The files both this scope and [scope] cover. */
  fun intersectWith(scope: GlobalSearchScope): GlobalSearchScope {
    val outer = this
    return object : GlobalSearchScope(null) {
      override fun contains(file: VirtualFile): Boolean = outer.contains(file) && scope.contains(file)
    }
  }

  companion object {
    /** No file. */
    @JvmField
    val EMPTY_SCOPE: GlobalSearchScope = GlobalSearchScope(null)

    /** The files under [module]'s content roots in the workspace model. */
    @JvmStatic
    fun moduleScope(module: com.intellij.openapi.module.Module): GlobalSearchScope = object : GlobalSearchScope(null) {
      override fun contains(file: VirtualFile): Boolean =
        com.intellij.openapi.module.ModuleUtilCore.findModuleForFile(file, module.project)?.name == module.name
    }

    /** Every file that [scope] does not cover. */
    @JvmStatic
    fun notScope(scope: GlobalSearchScope): GlobalSearchScope = object : GlobalSearchScope(null) {
      override fun contains(file: VirtualFile): Boolean = !scope.contains(file)
    }

    /** The files any of [scopes] covers. */
    @JvmStatic
    fun union(scopes: Collection<GlobalSearchScope>): GlobalSearchScope = object : GlobalSearchScope(null) {
      override fun contains(file: VirtualFile): Boolean = scopes.any { it.contains(file) }
    }

    /** Exactly [files]. */
    @JvmStatic
    fun filesScope(project: Project, files: Collection<VirtualFile?>): GlobalSearchScope {
      val set = files.filterNotNull().toSet()
      return object : GlobalSearchScope(null) {
        override fun contains(file: VirtualFile): Boolean = file in set
      }
    }

    @JvmStatic
    fun allScope(project: Project): GlobalSearchScope = projectScope(project)

    /** Every file, the project's and any other. */
    @JvmStatic
    fun everythingScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(null) {
      override fun contains(file: VirtualFile): Boolean = true

      override val isSearchInLibraries: Boolean
        get() = true
    }

    @JvmStatic
    fun projectScope(project: Project): GlobalSearchScope =
      GlobalSearchScope(project.basePath?.let { Path.of(it).toAbsolutePath().normalize() })
  }
}
