// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.impl.WorkspaceEntityBase: the base of
// a generated entity, reading its fields from its data.
package com.intellij.platform.workspace.storage.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.WorkspaceEntity

abstract class WorkspaceEntityBase(val entityData: WorkspaceEntityData<*>) : WorkspaceEntity {
  /** Called by each field's getter; the stand-in tracks no reads. */
  protected fun readField(fieldName: String) {}

  abstract fun connectionIdList(): List<ConnectionId>
}
