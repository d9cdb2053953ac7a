// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiDeclarationStatement: a Java statement declaring local
// variables or a local class.
package com.intellij.psi

interface PsiDeclarationStatement : PsiStatement
