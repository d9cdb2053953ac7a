// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiField: a field of a Java class.
package com.intellij.psi

import com.intellij.lang.jvm.JvmModifiersOwner

interface PsiField : PsiMember, JvmModifiersOwner {
  val name: String

  val type: PsiType

  val containingClass: PsiClass?
}
