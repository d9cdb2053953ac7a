// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.ModuleSourceDependency: a
// module's own sources in its dependency order.
package com.intellij.platform.workspace.jps.entities

object ModuleSourceDependency : ModuleDependencyItem() {
  override fun toString() = "<module sources>"
}
