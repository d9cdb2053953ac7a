// Stand-in for the IDE's com.android.tools.idea.project.ProductionModuleClassFileFinder: the class files a module's
// compiler output holds (this host records no compiler output, so none are found).
package com.android.tools.idea.project

import com.android.tools.idea.projectsystem.ClassFileFinder
import com.intellij.openapi.module.Module
import com.android.tools.idea.projectsystem.ClassContent

class ProductionModuleClassFileFinder(val module: Module) : ClassFileFinder {
  override fun findClassFile(fqcn: String): ClassContent? = null
}
