// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiMethod: a Java method or constructor.
package com.intellij.psi

import com.intellij.lang.jvm.JvmMethod

interface PsiMethod : PsiMember, PsiNameIdentifierOwner, PsiNamedElement, JvmMethod {
  override val name: String

  val containingClass: PsiClass?

  val parameterList: PsiParameterList

  val isConstructor: Boolean

  /** The return type; null for a constructor. */
  val returnType: PsiType?

  override val nameIdentifier: PsiIdentifier?

  /** The body in braces; null for an abstract or native method. */
  val body: PsiCodeBlock?
    get() = null

  /** Whether the method is deprecated (this host's Java and Kotlin views carry no deprecation). */
  val isDeprecated: Boolean
    get() = false

  /** Whether the method has the modifier named [name] (a [PsiModifier] constant). */
  fun hasModifierProperty(name: String): Boolean = false
}
