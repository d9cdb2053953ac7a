// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.EntityChange: one entity added, removed
// or replaced by a change of the workspace model.
package com.intellij.platform.workspace.storage

sealed class EntityChange<T : WorkspaceEntity> {
  /** The entity before the change; null when it was added. */
  abstract val oldEntity: T?

  /** The entity after the change; null when it was removed. */
  abstract val newEntity: T?

  class Added<T : WorkspaceEntity>(override val newEntity: T) : EntityChange<T>() {
    override val oldEntity: T? get() = null
  }

  class Removed<T : WorkspaceEntity>(override val oldEntity: T) : EntityChange<T>() {
    override val newEntity: T? get() = null
  }
}
