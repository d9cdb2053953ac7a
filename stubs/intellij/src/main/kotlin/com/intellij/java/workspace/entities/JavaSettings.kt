// Stand-in for the IntelliJ Platform's ModuleEntity.javaSettings (com.intellij.java.workspace.entities).
package com.intellij.java.workspace.entities

import com.intellij.platform.workspace.jps.entities.ModuleEntity

var ModuleEntity.javaSettings: JavaModuleSettingsEntity?
  get() = javaModuleSettings as JavaModuleSettingsEntity?
  set(value) {
    value?.module = this
    javaModuleSettings = value
  }
