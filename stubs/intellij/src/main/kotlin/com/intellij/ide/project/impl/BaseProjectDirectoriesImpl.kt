// Stand-in for the IntelliJ Platform's com.intellij.ide.project.impl.BaseProjectDirectoriesImpl: the project's base
// folders are the topmost content roots of its modules, kept up to date from the workspace model's changes (the
// project's folder while there are none).
package com.intellij.ide.project.impl

import com.intellij.openapi.project.BaseProjectDirectories
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.WorkspaceModelChangeListener
import com.intellij.platform.backend.workspace.WorkspaceModelTopics
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.storage.ImmutableEntityStorage
import com.intellij.platform.workspace.storage.VersionedStorageChange
import kotlinx.coroutines.CoroutineScope

/**
 * Roots are seeded from the snapshot; each change removes old entities' files, then adds new ones
 * under a lock, and each read refilters nested roots.
 */
open class BaseProjectDirectoriesImpl(project: Project, scope: CoroutineScope) : BaseProjectDirectories(project) {
  private val roots = HashSet<VirtualFile>()

  init {
    roots += collectRoots(WorkspaceModel.getInstance(project).currentSnapshot)
    project.messageBus.connect(scope).subscribe(WorkspaceModelTopics.CHANGED, object : WorkspaceModelChangeListener {
      override fun changed(event: VersionedStorageChange) {
        val oldRoots = HashSet<VirtualFile>()
        val newRoots = HashSet<VirtualFile>()
        processChange(event, oldRoots, newRoots)
        synchronized(roots) {
          // Removing first keeps a root whose entity was replaced at the same URL.
          roots -= oldRoots
          roots += newRoots
        }
      }
    })
  }

  override val baseDirectories: Set<VirtualFile>
    get() = synchronized(roots) { roots.filter { root -> roots.none { it != root && VfsUtil.isAncestor(it, root, true) } }.toSet() }
      .ifEmpty { setOf(project.baseDir) }

  protected open fun collectRoots(snapshot: ImmutableEntityStorage): Sequence<VirtualFile> =
    snapshot.entities(ContentRootEntity::class.java).mapNotNull { it.url.virtualFile }

  protected open fun processChange(change: VersionedStorageChange, oldRoots: HashSet<VirtualFile>, newRoots: HashSet<VirtualFile>) {
    for (entityChange in change.getChanges(ContentRootEntity::class.java)) {
      entityChange.oldEntity?.url?.virtualFile?.let(oldRoots::add)
      entityChange.newEntity?.url?.virtualFile?.let(newRoots::add)
    }
  }
}
