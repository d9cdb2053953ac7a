// Stand-in for the IntelliJ Platform's MutableEntityStorage.modifyModuleEntity
// (com.intellij.platform.workspace.jps.entities): the stand-in's module entities are changed in place.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.MutableEntityStorage

fun MutableEntityStorage.modifyModuleEntity(entity: ModuleEntity, modification: ModuleEntity.() -> Unit): ModuleEntity =
  entity.apply(modification)
