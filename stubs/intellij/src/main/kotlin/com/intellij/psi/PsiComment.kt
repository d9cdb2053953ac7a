// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiComment: a comment in a file's tree.
package com.intellij.psi

interface PsiComment : PsiElement
