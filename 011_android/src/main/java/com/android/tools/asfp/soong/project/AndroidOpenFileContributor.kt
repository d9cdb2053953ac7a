/*
 * Registers the file of every AndroidOpenFileEntity in the workspace file index as content that is
 * not indexed, using the same file-set data as the workspace root.
 */
package com.android.tools.asfp.soong.project

import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndexContributor
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetRegistrar

class AndroidOpenFileContributor : WorkspaceFileIndexContributor<AndroidOpenFileEntity> {
  override val entityClass: Class<AndroidOpenFileEntity>
    get() = AndroidOpenFileEntity::class.java

  override fun registerFileSets(
    entity: AndroidOpenFileEntity,
    registrar: WorkspaceFileSetRegistrar,
    storage: EntityStorage
  ) {
    // The file set is non-recursive, so if the URL names a directory, its children are not added
    // to the set.
    registrar.registerNonRecursiveFileSet(
      entity.file,
      WorkspaceFileKind.CONTENT_NON_INDEXABLE,
      entity,
      AndroidWorkspaceRootFileSetData
    )
  }
}
