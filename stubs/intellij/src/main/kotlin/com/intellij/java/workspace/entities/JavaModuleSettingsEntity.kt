// Stand-in for the IntelliJ Platform's com.intellij.java.workspace.entities.JavaModuleSettingsEntity: a module's Java
// settings (compiler output and language level).
package com.intellij.java.workspace.entities

import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity

class JavaModuleSettingsEntity(
  var inheritedCompilerOutput: Boolean,
  var excludeOutput: Boolean,
  override val entitySource: EntitySource,
  init: JavaModuleSettingsEntity.() -> Unit = {},
) : WorkspaceEntity {
  lateinit var module: ModuleEntity
  var languageLevelId: String? = null

  init {
    init()
  }
}
