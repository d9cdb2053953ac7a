// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.ModuleDependencyItem: a module's
// dependency on another module or on a library.
package com.intellij.platform.workspace.jps.entities

sealed class ModuleDependencyItem {
  data class Module(val name: String, val exported: Boolean = false) : ModuleDependencyItem()

  data class Library(val name: String, val exported: Boolean = false) : ModuleDependencyItem()
}
