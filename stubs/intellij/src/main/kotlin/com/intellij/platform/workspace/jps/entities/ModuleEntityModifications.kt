// Stand-in for the IntelliJ Platform's module entity factory (com.intellij.platform.workspace.jps.entities).
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource

object ModuleEntityModifications {
  fun createModuleEntity(
    name: String,
    dependencies: List<ModuleDependencyItem>,
    entitySource: EntitySource,
    init: ModuleEntity.() -> Unit = {},
  ): ModuleEntity = ModuleEntity(name, dependencies, entitySource).apply(init)
}
