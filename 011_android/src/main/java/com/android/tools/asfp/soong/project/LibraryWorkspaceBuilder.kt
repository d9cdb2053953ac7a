/*
 * Turns each Soong library of the project into a project-level library entity, typing and
 * resolving each root against the build top, then adds all entities to the mutable storage under
 * one entity source.
 */
package com.android.tools.asfp.soong.project

import com.android.tools.asfp.soong.SoongIdeaProject
import com.android.tools.asfp.soong.SoongLibraryRoot
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.LibraryRoot
import com.intellij.platform.workspace.jps.entities.LibraryRootTypeId
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager

/**
 * Adds a project library entity to [entityStorage] for each Soong library of [ideaProject].
 */
class LibraryWorkspaceBuilder(
  private val ideaProject: SoongIdeaProject,
  private val entityStorage: MutableEntityStorage,
  private val entitySource: EntitySource,
  private val virtualFileUrlManager: VirtualFileUrlManager,
) {

  private val androidBuildTop = ideaProject.androidBuildTop

  /**
   * Adds one project library per Soong library, with its roots resolved against the build top.
   */
  fun buildLibraries() {
    // Class roots become COMPILED roots; any other root kind falls into SOURCES, so a new root
    // subclass counts as sources unless this when is extended.
    val libraries =
      ideaProject.libs.map { item ->
        val libraryRoots =
          item.roots.map { root ->
            val rootTypeId =
              when (root) {
                is SoongLibraryRoot.ClassRoot -> LibraryRootTypeId.COMPILED
                else -> LibraryRootTypeId.SOURCES
              }
            // Root paths are resolved against the build top before becoming virtual file URLs.
            val path = androidBuildTop.resolve(root.path)
            LibraryRoot(
              url = WorkspaceUtils.fromPath(virtualFileUrlManager, path, true),
              type = rootTypeId,
            )
          }
        LibraryEntity(
          name = item.name,
          tableId = LibraryTableId.ProjectLibraryTableId,
          roots = libraryRoots,
          entitySource = entitySource,
        )
      }
    // Entities are added only after every library is built, so a failure while mapping roots
    // leaves the storage untouched.
    libraries.forEach { data ->
      entityStorage.addEntity(data)
    }
  }

}
