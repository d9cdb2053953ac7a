// Stand-in for the IntelliJ Platform's com.intellij.refactoring.suggested.createSmartPointer: a pointer to an element.
package com.intellij.refactoring.suggested

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer

fun <E : PsiElement> E.createSmartPointer(): SmartPsiElementPointer<E> =
  SmartPointerManager.getInstance(project).createSmartPsiElementPointer(this)
