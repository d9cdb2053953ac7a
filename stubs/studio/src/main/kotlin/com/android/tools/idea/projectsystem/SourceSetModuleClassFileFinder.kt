// Stand-in for the IDE's com.android.tools.idea.projectsystem.SourceSetModuleClassFileFinder: the class files of a
// source set module's compiler output (this host records no compiler output, so none are found).
package com.android.tools.idea.projectsystem

import com.intellij.openapi.module.Module

class SourceSetModuleClassFileFinder private constructor(val module: Module) : ClassFileFinder {
  override fun findClassFile(fqcn: String): ClassContent? = null

  companion object {
    @JvmStatic fun createWithoutTests(module: Module): SourceSetModuleClassFileFinder = SourceSetModuleClassFileFinder(module)
  }
}
