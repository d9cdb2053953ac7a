// Stand-in for the IDE's com.android.tools.idea.rendering.BuildTargetReference: the build target a previewed file is
// rendered from.
package com.android.tools.idea.rendering

import com.intellij.openapi.module.Module

interface BuildTargetReference {
  val module: Module

  val moduleIfNotDisposed: Module?

  /** The project of the target's module. */
  val project: com.intellij.openapi.project.Project
    get() = module.project

  companion object {
    /** The build target of [module] as the Gradle build makes it. */
    @JvmStatic fun gradleOnly(module: Module): BuildTargetReference = object : BuildTargetReference {
      override val module: Module = module
      override val moduleIfNotDisposed: Module? get() = module.takeUnless { it.isDisposed }
    }
  }
}
