// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiMember: a member of a Java class (a method, field or
// class).
package com.intellij.psi

interface PsiMember : PsiElement
