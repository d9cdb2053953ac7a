package com.android.tools.ndk.jni.reference

import com.android.tools.ndk.jni.model.JvmMethodId
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.MethodInfo
import com.android.tools.ndk.jni.utils.findAllMethodsByName
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.cidr.lang.psi.OCLiteralExpression

/** A method name in a C/C++ string literal (GetMethodID's, or a RegisterNatives table's) naming the JVM method [jvmMethodId]. */
class JvmMethodReference(val jvmMethodId: JvmMethodId, override val element: OCLiteralExpression) : PsiReference {
  override fun resolve(): PsiElement? =
    JavaPsiFacade.getInstance(element.project)
      .findClass(jvmMethodId.className.java, GlobalSearchScope.allScope(element.project))
      ?.findAllMethodsByName(jvmMethodId.methodName)?.firstOrNull { it.methodType == jvmMethodId.methodType }?.psiElement

  /** Whether [element] is the method: a Java method, its Kotlin function or the function's light method, by JVM id. */
  override fun isReferenceTo(element: PsiElement): Boolean =
    (MethodInfo.fromPsiElement(element, false) as? JvmMethodInfo)?.toJvmMethodId() == jvmMethodId
}
