// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.core.script.configuration.utils.getKtFile: a file's
// Kotlin PSI.
package org.jetbrains.kotlin.idea.core.script.configuration.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import org.jetbrains.kotlin.psi.KtFile

fun Project.getKtFile(virtualFile: VirtualFile?, ktFile: KtFile? = null): KtFile? =
  ktFile ?: virtualFile?.let { PsiManager.getInstance(this).findFile(it) as? KtFile }
