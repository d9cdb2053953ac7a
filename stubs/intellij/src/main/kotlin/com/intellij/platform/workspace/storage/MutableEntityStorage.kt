// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.MutableEntityStorage: a changeable
// set of workspace entities.
package com.intellij.platform.workspace.storage

import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityBase

class MutableEntityStorage private constructor(entities: List<WorkspaceEntity>) : ImmutableEntityStorage {
  private val entities = entities.toMutableList()

  /** Adds [entity]; a generated entity's builder is stored as the entity it builds. */
  infix fun <T : WorkspaceEntity> addEntity(entity: T): T {
    entities += if (entity is ModifiableWorkspaceEntityBase<*, *>) entity.build() else entity
    return entity
  }

  /** Every entity of type [entityClass], child entities (content roots, source roots, module settings) included. */
  override fun <T : WorkspaceEntity> entities(entityClass: Class<T>): Sequence<T> = all().filterIsInstance(entityClass)

  /** Every entity whose source [sourceFilter] accepts, child entities included. */
  fun entitiesBySource(sourceFilter: (EntitySource) -> Boolean): Sequence<WorkspaceEntity> = all().filter { sourceFilter(it.entitySource) }

  private fun all(): Sequence<WorkspaceEntity> = entities.toList().asSequence().flatMap { entity ->
    if (entity !is ModuleEntity) sequenceOf(entity)
    else sequenceOf(entity) + entity.children().asSequence() +
      entity.contentRoots.asSequence().flatMap { it.excludedUrls.asSequence() + it.sourceRoots.asSequence() }
  }

  /** Removes [entity], from its module when it is a child entity. */
  fun removeEntity(entity: WorkspaceEntity): Boolean =
    entities.remove(entity) || entities.filterIsInstance<ModuleEntity>().any { it.removeChild(entity) }

  /** The module named by [id]. */
  fun resolve(id: ModuleId): ModuleEntity? = entities.filterIsInstance<ModuleEntity>().firstOrNull { it.name == id.name }

  /** Changes [entity] through its builder of type [builderClass] and stores the result in its place. */
  @Suppress("UNCHECKED_CAST")
  fun <B : WorkspaceEntity.Builder<out T>, T : WorkspaceEntity> modifyEntity(builderClass: Class<B>, entity: T, modification: B.() -> Unit): T {
    val data = (entity as WorkspaceEntityBase).entityData
    val builder = entity.javaClass.declaredClasses.single { builderClass.isAssignableFrom(it) }
      .declaredConstructors.single { it.parameterCount == 1 }.newInstance(data) as B
    builder.modification()
    val modified = (builder as ModifiableWorkspaceEntityBase<*, *>).build() as T
    entities[entities.indexOf(entity)] = modified
    return modified
  }

  /** Puts [replacement] where [entity] is. */
  internal fun replace(entity: WorkspaceEntity, replacement: WorkspaceEntity) {
    entities[entities.indexOf(entity)] = replacement
  }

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
