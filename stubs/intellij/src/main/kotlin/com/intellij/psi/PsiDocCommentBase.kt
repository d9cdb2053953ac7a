// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiDocCommentBase: a documentation comment (KDoc, JavaDoc).
package com.intellij.psi

interface PsiDocCommentBase : PsiElement
