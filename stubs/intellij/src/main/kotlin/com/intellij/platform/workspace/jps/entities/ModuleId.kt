// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.ModuleId: a module by name.
package com.intellij.platform.workspace.jps.entities

data class ModuleId(val name: String)
