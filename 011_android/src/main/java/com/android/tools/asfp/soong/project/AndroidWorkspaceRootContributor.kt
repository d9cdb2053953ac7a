/*
 * Registers each workspace root entity with the file index. The build top becomes recursive
 * content, an exclusion condition can drop files beneath it, and each exclude dir is marked as an
 * excluded root.
 */
package com.android.tools.asfp.soong.project

import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndexContributor
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetRegistrar

class AndroidWorkspaceRootContributor : WorkspaceFileIndexContributor<AndroidWorkspaceRootEntity> {
  override val entityClass: Class<AndroidWorkspaceRootEntity>
    get() = AndroidWorkspaceRootEntity::class.java

  override fun registerFileSets(
    entity: AndroidWorkspaceRootEntity,
    registrar: WorkspaceFileSetRegistrar,
    storage: EntityStorage
  ) {
    registrar.registerFileSet(
      entity.buildTop,
      WorkspaceFileKind.CONTENT,
      entity,
      AndroidWorkspaceRootFileSetData
    )
    registrar.registerExclusionCondition(
      entity.buildTop,
      BuildTopExclusionCondition.of(entity),
      entity
    )
    for (dir in entity.excludeDirs) {
      // Exclude dirs are paths relative to the build top, so the dir "a/b" becomes the URL
      // buildTop/a/b.
      val url = entity.buildTop.append(dir)
      registrar.registerExcludedRoot(url, entity)
    }
  }
}
