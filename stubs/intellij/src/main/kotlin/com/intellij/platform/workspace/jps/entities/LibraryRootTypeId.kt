// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.LibraryRootTypeId: class or
// source roots of a library.
package com.intellij.platform.workspace.jps.entities

data class LibraryRootTypeId(val name: String) {
  companion object {
    @JvmField val COMPILED = LibraryRootTypeId("CLASSES")
    @JvmField val SOURCES = LibraryRootTypeId("SOURCES")
  }
}
