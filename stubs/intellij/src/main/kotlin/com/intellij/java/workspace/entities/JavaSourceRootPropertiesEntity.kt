// Stand-in for the IntelliJ Platform's com.intellij.java.workspace.entities.JavaSourceRootPropertiesEntity: a Java
// source root's package prefix and whether it holds generated code.
package com.intellij.java.workspace.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity

data class JavaSourceRootPropertiesEntity(
  val generated: Boolean,
  val packagePrefix: String,
  override val entitySource: EntitySource,
) : WorkspaceEntity
