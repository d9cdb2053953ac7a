// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiStatement: a Java statement.
package com.intellij.psi

interface PsiStatement : PsiElement
