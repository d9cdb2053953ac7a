// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.InheritedSdkDependency: the
// project SDK in a module's dependency order.
package com.intellij.platform.workspace.jps.entities

object InheritedSdkDependency : ModuleDependencyItem() {
  override fun toString() = "<project SDK>"
}
