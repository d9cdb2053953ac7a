// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.LibraryEntity: a project library
// and its class roots.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import java.nio.file.Path

data class LibraryEntity(val name: String, val roots: List<Path>, override val entitySource: EntitySource) : WorkspaceEntity {
  var tableId: LibraryTableId = LibraryTableId.ProjectLibraryTableId
    private set
  /** The roots with their types (class or source roots). */
  var typedRoots: List<LibraryRoot> = roots.map { LibraryRoot(VirtualFileUrl.of(it, it.toString().endsWith(".jar")), LibraryRootTypeId.COMPILED) }
    private set

  /** A library of [tableId] with [roots], as the platform's `LibraryEntity(name, tableId, roots, source)` builds it. */
  constructor(name: String, tableId: LibraryTableId, roots: List<LibraryRoot>, entitySource: EntitySource) :
    this(name, roots.map { it.url.toPath() }, entitySource) {
    this.tableId = tableId
    this.typedRoots = roots
  }
}
