/*
 * Extends the platform's base-directory tracking so that the build top of each
 * AndroidWorkspaceRootEntity also counts as a base project directory. collectRoots adds these
 * build tops for a whole snapshot. processChange lets the superclass fill both sets first, then
 * adds the old and new build tops for entity changes. Both paths go through getBaseDirectory,
 * which drops build tops that don't resolve to a directory.
 */
package com.android.tools.asfp.soong.project

import com.intellij.ide.project.impl.BaseProjectDirectoriesImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.platform.workspace.storage.ImmutableEntityStorage
import com.intellij.platform.workspace.storage.VersionedStorageChange
import kotlinx.coroutines.CoroutineScope

/**
 * A [BaseProjectDirectoriesImpl] that also reports the build top of each AndroidWorkspaceRootEntity
 * as a base directory.
 */
internal class AsfpBaseProjectDirectories(project: Project, scope: CoroutineScope) :
    BaseProjectDirectoriesImpl(project, scope) {

  override fun collectRoots(snapshot: ImmutableEntityStorage): Sequence<VirtualFile> =
      super.collectRoots(snapshot) +
          snapshot.entities(AndroidWorkspaceRootEntity::class.java).mapNotNull { getBaseDirectory(it) }

  override fun processChange(
      change: VersionedStorageChange,
      oldRoots: HashSet<VirtualFile>,
      newRoots: HashSet<VirtualFile>,
  ) {
    super.processChange(change, oldRoots, newRoots)
    for (entityChange in change.getChanges(AndroidWorkspaceRootEntity::class.java)) {
      // An added entity has no old side and a removed one has no new side, so each side is
      // recorded only when present.
      entityChange.oldEntity?.let { getBaseDirectory(it)?.let(oldRoots::add) }
      entityChange.newEntity?.let { getBaseDirectory(it)?.let(newRoots::add) }
    }
  }

  private fun getBaseDirectory(entity: AndroidWorkspaceRootEntity): VirtualFile? {
    val file = entity.buildTop.virtualFile
    // A URL that resolves to a plain file yields null, just as an unresolved URL does.
    return file?.takeIf { it.isDirectory }
  }
}
