// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.VersionedStorageChange: what one
// update of the workspace model changed, per entity type (an entity that is not in both storages was removed or
// added; a replaced entity is both).
package com.intellij.platform.workspace.storage

class VersionedStorageChange(val storageBefore: ImmutableEntityStorage, val storageAfter: ImmutableEntityStorage) {
  fun <T : WorkspaceEntity> getChanges(entityClass: Class<T>): List<EntityChange<T>> {
    val before = storageBefore.entities(entityClass).toList()
    val after = storageAfter.entities(entityClass).toList()
    val (beforeSet, afterSet) = before.toHashSet() to after.toHashSet()
    return before.filter { it !in afterSet }.map { EntityChange.Removed(it) } + after.filter { it !in beforeSet }.map { EntityChange.Added(it) }
  }
}
