// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.LibraryTableId: the table a
// library lives in (the project's, a module's, or an application-level one).
package com.intellij.platform.workspace.jps.entities

sealed class LibraryTableId {
  object ProjectLibraryTableId : LibraryTableId() {
    override fun toString() = "project"
  }

  data class ModuleLibraryTableId(val moduleId: ModuleId) : LibraryTableId()

  data class GlobalLibraryTableId(val level: String) : LibraryTableId()
}
