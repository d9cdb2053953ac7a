// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.OrderEnumerator: walks a module's dependencies in
// the workspace model (its libraries, and with recursively() those of the modules it depends on).
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleEntity

class OrderEnumerator private constructor(private val module: Module) {
  private var recursive = false

  fun recursively() = apply { recursive = true }

  /** Only libraries are walked (modules' own roots are not listed by this enumerator). */
  fun librariesOnly() = this

  fun classes(): OrderRootsEnumerator = object : OrderRootsEnumerator {
    override val roots: Array<VirtualFile>
      get() = libraries().flatMap { it.getUrls(OrderRootType.CLASSES).asList() }.distinct().mapNotNull(::findRoot).toTypedArray()
  }

  /** Hands each library to [processor] until it answers false. */
  fun forEachLibrary(processor: (Library) -> Boolean) {
    for (library in libraries()) if (!processor(library)) return
  }

  /**
   * In this stub, only library dependencies are gathered; the module's SDK and its own source and
   * output roots are never listed. IntelliJ's OrderEnumerator includes the SDK and module roots
   * unless withoutSdk() or librariesOnly() is called.
   */
  private fun libraries(): List<Library> {
    val snapshot = WorkspaceModel.getInstance(module.project).currentSnapshot
    val modules = snapshot.entities(ModuleEntity::class.java).associateBy { it.name }
    val libraries = snapshot.entities(LibraryEntity::class.java).associateBy { it.name }
    val seen = LinkedHashSet<String>()
    val found = LinkedHashSet<Library>()
    fun walk(name: String) {
      if (!seen.add(name)) return
      for (dependency in modules[name]?.dependencies.orEmpty()) {
        when (dependency) {
          is LibraryDependency -> libraries[dependency.library.name]?.let { found += LibraryTablesRegistrar.of(it) }
          is ModuleDependency -> if (recursive) walk(dependency.module.name)
          else -> {}
        }
      }
    }
    walk(module.name)
    return found.toList()
  }

  private fun findRoot(url: String): VirtualFile? = when {
    url.startsWith("jar://") -> JarFileSystem.getInstance().findFileByPath(url.removePrefix("jar://"))
    else -> LocalFileSystem.getInstance().findFileByPath(url.removePrefix("file://"))
  }

  companion object {
    @JvmStatic fun orderEntries(module: Module): OrderEnumerator = OrderEnumerator(module)
  }
}
