// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.LibraryEntity: a project library
// and its class roots.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity
import java.nio.file.Path

data class LibraryEntity(val name: String, val roots: List<Path>, override val entitySource: EntitySource) : WorkspaceEntity
