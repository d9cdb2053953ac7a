// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.gradleCodeInsightCommon.KotlinGradleCodeInsightUtils:
// a module's Gradle build script (build.gradle.kts or build.gradle in its Gradle project's folder).
package org.jetbrains.kotlin.idea.gradleCodeInsightCommon

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

object KotlinGradleCodeInsightUtils {
  @JvmStatic fun getBuildScriptPsiFile(module: Module): PsiFile? {
    val folder = com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager.getInstance(module).getLinkedProjectPath()
      ?: return null
    val dir = LocalFileSystem.getInstance().findFileByNioFile(java.nio.file.Path.of(folder)) ?: return null
    val script = dir.findChild("build.gradle.kts") ?: dir.findChild("build.gradle") ?: return null
    return PsiManager.getInstance(module.project).findFile(script)
  }
}
