// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.impl.WorkspaceEntityData: the stored
// fields of a generated entity, from which the entity is made.
package com.intellij.platform.workspace.storage.impl

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity

abstract class WorkspaceEntityData<E : WorkspaceEntity> {
  lateinit var entitySource: EntitySource

  fun isEntitySourceInitialized(): Boolean = ::entitySource.isInitialized

  /** The entity holding these fields. */
  abstract fun createEntity(): E
}
