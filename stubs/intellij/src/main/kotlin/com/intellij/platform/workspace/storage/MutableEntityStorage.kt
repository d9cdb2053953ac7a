// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.MutableEntityStorage: a changeable
// set of workspace entities.
package com.intellij.platform.workspace.storage

class MutableEntityStorage private constructor(entities: List<WorkspaceEntity>) {
  private val entities = entities.toMutableList()

  fun <T : WorkspaceEntity> addEntity(entity: T): T {
    entities += entity
    return entity
  }

  /** Every entity of type [entityClass]. */
  fun <T : WorkspaceEntity> entities(entityClass: Class<T>): Sequence<T> = entities.toList().asSequence().filterIsInstance(entityClass)

  /** Drops the entities whose source [sourceFilter] accepts and adds those of [replaceWith] that it accepts. */
  fun replaceBySource(sourceFilter: (EntitySource) -> Boolean, replaceWith: MutableEntityStorage) {
    entities.removeAll { sourceFilter(it.entitySource) }
    entities += replaceWith.entities.filter { sourceFilter(it.entitySource) }
  }

  /** A copy that later changes to this storage do not touch. */
  fun toSnapshot(): MutableEntityStorage = MutableEntityStorage(entities)

  companion object {
    @JvmStatic fun create(): MutableEntityStorage = MutableEntityStorage(emptyList())
  }
}
