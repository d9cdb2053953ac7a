// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiCodeFragment: a piece of code parsed apart from any file.
package com.intellij.psi

interface PsiCodeFragment : PsiFile
