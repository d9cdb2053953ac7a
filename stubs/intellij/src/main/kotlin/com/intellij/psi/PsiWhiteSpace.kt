// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiWhiteSpace: a run of blanks between tokens.
package com.intellij.psi

interface PsiWhiteSpace : PsiElement
