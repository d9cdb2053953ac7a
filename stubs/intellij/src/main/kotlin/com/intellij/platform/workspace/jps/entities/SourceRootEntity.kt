// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.SourceRootEntity: a source root
// of a content root, with its type and (through javaSourceRoots) its Java properties.
package com.intellij.platform.workspace.jps.entities

import com.intellij.java.workspace.entities.JavaSourceRootPropertiesEntity
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

class SourceRootEntity(
  var url: VirtualFileUrl,
  var rootTypeId: SourceRootTypeId,
  override val entitySource: EntitySource,
  init: SourceRootEntity.() -> Unit = {},
) : WorkspaceEntity {
  /** Read through the javaSourceRoots extension. */
  internal val javaSourceRootProperties: MutableList<JavaSourceRootPropertiesEntity> = mutableListOf()

  init {
    init()
  }

  override fun toString() = "${rootTypeId.name}: ${url.presentableUrl}"
}
