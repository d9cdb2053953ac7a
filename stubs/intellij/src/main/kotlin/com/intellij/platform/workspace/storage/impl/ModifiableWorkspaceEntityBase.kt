// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase:
// the base of a generated entity's builder. It records the changed fields; a storage makes the entity from its data.
package com.intellij.platform.workspace.storage.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import java.util.concurrent.atomic.AtomicBoolean

abstract class ModifiableWorkspaceEntityBase<T : WorkspaceEntity, D : WorkspaceEntityData<T>>(private var data: D?) :
  WorkspaceEntity.Builder<T> {
  /** The storage this builder belongs to, once added. */
  var diff: MutableEntityStorage? = null
  /** Whether a builder that belongs to a storage may be changed now (inside modifyEntity). */
  val modifiable = AtomicBoolean(true)
  val changedProperty: MutableSet<String> = LinkedHashSet()

  @Suppress("UNUSED_PARAMETER")
  fun getEntityData(forWrite: Boolean = false): D = data ?: error("The entity's data is gone")

  fun checkModificationAllowed() {
    check(diff == null || modifiable.get()) { "The entity may only be changed inside modifyEntity" }
  }

  /** Indexes [value] as [entity]'s field [propertyName]; the stand-in keeps no url index. */
  protected fun index(entity: WorkspaceEntity, propertyName: String, value: VirtualFileUrl?) {}

  protected fun updateChildToParentReferences(parents: Set<WorkspaceEntity>?) {}

  /** The entity with the builder's fields, after [checkInitialization]. */
  fun build(): T {
    checkInitialization()
    afterModification()
    return getEntityData().createEntity()
  }

  abstract val entityClass: Class<T>

  abstract fun checkInitialization()

  abstract fun connectionIdList(): List<ConnectionId>

  abstract fun afterModification()

  abstract fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?)

  abstract fun index()
}
