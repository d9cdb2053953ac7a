// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.WorkspaceEntity: an element of the
// workspace model (a module, a library, ...).
package com.intellij.platform.workspace.storage

interface WorkspaceEntity {
  val entitySource: EntitySource

  /** The changeable form of an entity of type [T], which a storage turns into the entity when it is added. */
  interface Builder<T : WorkspaceEntity> : WorkspaceEntity {
    override var entitySource: EntitySource
  }
}
