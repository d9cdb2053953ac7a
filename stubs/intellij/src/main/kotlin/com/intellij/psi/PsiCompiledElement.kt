// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiCompiledElement: PSI read from a compiled class file.
package com.intellij.psi

interface PsiCompiledElement : PsiElement
