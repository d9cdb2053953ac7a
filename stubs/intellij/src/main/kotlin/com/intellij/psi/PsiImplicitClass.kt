// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiImplicitClass: the class that Java code outside any class
// (loose methods, fields or statements) stands in.
package com.intellij.psi

interface PsiImplicitClass : PsiClass
