// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.LibraryDependency: a module's
// dependency on a library.
package com.intellij.platform.workspace.jps.entities

data class LibraryDependency(val library: LibraryId, val exported: Boolean, val scope: DependencyScope) : ModuleDependencyItem() {
  override fun toString() = "library ${library.name}"
}
