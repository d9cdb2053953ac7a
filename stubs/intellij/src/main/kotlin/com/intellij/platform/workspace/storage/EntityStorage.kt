// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.EntityStorage: a readable set of
// workspace entities.
package com.intellij.platform.workspace.storage

interface EntityStorage {
  /** Every entity of type [entityClass], child entities (content roots, module settings) included. */
  fun <T : WorkspaceEntity> entities(entityClass: Class<T>): Sequence<T>
}
