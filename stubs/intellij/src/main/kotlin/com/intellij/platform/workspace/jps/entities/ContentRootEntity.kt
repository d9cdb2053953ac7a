// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.ContentRootEntity: a module's
// content root with its excluded folders and source roots.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import java.nio.file.Path

open class ContentRootEntity(
  var url: VirtualFileUrl,
  var excludedPatterns: List<String>,
  override val entitySource: EntitySource,
  init: ContentRootEntity.() -> Unit = {},
) : WorkspaceEntity {
  var excludedUrls: List<ExcludeUrlEntity> = emptyList()
  val sourceRoots: MutableList<SourceRootEntity> = mutableListOf()

  /** The content root's folder (or file). */
  val path: Path
    get() = url.toPath()

  init {
    init()
  }

  override fun toString() = "ContentRootEntity(${url.presentableUrl})"
}
