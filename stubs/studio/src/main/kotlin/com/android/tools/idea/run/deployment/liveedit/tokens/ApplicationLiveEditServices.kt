// Stand-in for the IDE's com.android.tools.idea.run.deployment.liveedit.tokens.ApplicationLiveEditServices: what an
// in-IDE compile of a previewed file needs from the build system.
package com.android.tools.idea.run.deployment.liveedit.tokens

import com.android.tools.idea.projectsystem.ClassContent
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.nio.file.Path
import org.jetbrains.kotlin.analysis.api.components.KaCompilationOptionsBuilder
import org.jetbrains.kotlin.psi.KtFile

interface ApplicationLiveEditServices {
  interface CompilationDependencies {
    fun getExternalLibraries(): List<Path>

    fun getBootClasspath(): List<Path>
  }

  fun getCompilationDependencies(file: PsiFile): CompilationDependencies?

  fun getClassContent(file: VirtualFile, className: String): ClassContent?

  fun KaCompilationOptionsBuilder.configureKotlinCompilerOptions(ktFile: KtFile) {}

  /** The compiler settings of [ktFile] (the older form of [configureKotlinCompilerOptions]). */
  fun getKotlinCompilerConfiguration(ktFile: KtFile): org.jetbrains.kotlin.config.CompilerConfiguration =
    org.jetbrains.kotlin.config.CompilerConfiguration()

  fun getDesugarConfigs(): DesugarConfigs

  fun getRuntimeVersionString(): String
}
