// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiTreeChangeEvent: a change of a file's PSI (this host
// reports a file's text changes as changes of its children).
package com.intellij.psi

open class PsiTreeChangeEvent(val file: PsiFile?, val parent: PsiElement? = file, val child: PsiElement? = null)
