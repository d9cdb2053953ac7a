// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiCodeBlock: a Java block in braces (a method's body).
package com.intellij.psi

interface PsiCodeBlock : PsiElement
