// Stand-in for the IDE's com.android.tools.idea.run.deployment.liveedit.configureCompilerOptions: the module's own
// compiler options for an in-IDE compile of one of its files (here: its name as the Kotlin module name).
package com.android.tools.idea.run.deployment.liveedit

import com.intellij.openapi.module.Module
import org.jetbrains.kotlin.analysis.api.components.KaCompilationOptionsBuilder
import org.jetbrains.kotlin.psi.KtFile

fun KaCompilationOptionsBuilder.configureCompilerOptions(module: Module, file: KtFile) {
  moduleName(module.name)
}
