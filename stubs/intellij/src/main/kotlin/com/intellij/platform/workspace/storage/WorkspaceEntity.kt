// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.WorkspaceEntity: an element of the
// workspace model (a module, a library, ...).
package com.intellij.platform.workspace.storage

interface WorkspaceEntity {
  val entitySource: EntitySource
}
