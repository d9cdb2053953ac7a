// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.ModuleTypeId.
package com.intellij.platform.workspace.jps.entities

data class ModuleTypeId(val name: String)
