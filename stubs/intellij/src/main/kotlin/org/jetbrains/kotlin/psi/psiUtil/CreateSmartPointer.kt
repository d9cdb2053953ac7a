// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.psiUtil.createSmartPointer: a smart pointer to an element.
package org.jetbrains.kotlin.psi.psiUtil

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer

fun <T : PsiElement> T.createSmartPointer(): SmartPsiElementPointer<T> = SmartPointerManager.createPointer(this)
