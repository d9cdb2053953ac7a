// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.base.util.module: the module of a PSI element's file.
package org.jetbrains.kotlin.idea.base.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement

val PsiElement.module: Module?
  get() = ModuleUtilCore.findModuleForPsiElement(this)
