// Stand-in for the IntelliJ Platform's com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndexContributor
// (extension `workspaceModel.fileIndexContributor`): the file sets the entities of one class add to the project.
package com.intellij.workspaceModel.core.fileIndex

import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity

interface WorkspaceFileIndexContributor<E : WorkspaceEntity> {
  val entityClass: Class<E>

  fun registerFileSets(entity: E, registrar: WorkspaceFileSetRegistrar, storage: EntityStorage)
}
