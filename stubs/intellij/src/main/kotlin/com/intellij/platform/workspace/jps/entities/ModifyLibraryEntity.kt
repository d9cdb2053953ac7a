// Stand-in for the IntelliJ Platform's MutableEntityStorage.modifyLibraryEntity
// (com.intellij.platform.workspace.jps.entities): the changed library takes the old one's place.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.MutableEntityStorage

fun MutableEntityStorage.modifyLibraryEntity(entity: LibraryEntity, modification: LibraryEntityBuilder.() -> Unit): LibraryEntity {
  val builder = LibraryEntityBuilder(entity.name, entity.tableId, entity.typedRoots.toMutableList(), entity.entitySource)
  builder.modification()
  return builder.build().also { replace(entity, it) }
}
