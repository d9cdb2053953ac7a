// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.ModuleRootManager: a module's roots and SDK (this
// host gives modules the project's SDK).
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk

class ModuleRootManager private constructor(val module: Module) {
  val sdk: Sdk?
    get() = ProjectRootManager.getInstance(module.project).projectSdk

  /** The module's dependencies, walked in order. */
  fun orderEntries(): OrderEnumerator = OrderEnumerator.orderEntries(module)

  companion object {
    @JvmStatic fun getInstance(module: Module): ModuleRootManager = ModuleRootManager(module)
  }
}
