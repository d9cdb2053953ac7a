// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.ExcludeUrlEntity: a folder
// excluded from a content root.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

data class ExcludeUrlEntity(val url: VirtualFileUrl, override val entitySource: EntitySource) : WorkspaceEntity
