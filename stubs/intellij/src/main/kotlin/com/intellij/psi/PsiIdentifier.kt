// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiIdentifier: a name token in Java source.
package com.intellij.psi

interface PsiIdentifier : PsiElement
