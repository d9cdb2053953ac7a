// Stand-in for the IntelliJ Platform's LibraryEntity.Builder (com.intellij.platform.workspace.jps.entities): the
// changeable fields of a library.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource

class LibraryEntityBuilder(var name: String, var tableId: LibraryTableId, var roots: MutableList<LibraryRoot>, var entitySource: EntitySource) {
  fun build() = LibraryEntity(name, tableId, roots, entitySource)
}
