// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.LibraryId: a library by name
// and table.
package com.intellij.platform.workspace.jps.entities

data class LibraryId(val name: String, val tableId: LibraryTableId)
