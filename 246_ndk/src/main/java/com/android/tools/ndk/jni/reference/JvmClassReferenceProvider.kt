/*
 * Resolves string literals in native C/C++ code to JVM symbols when they sit inside JNI calls. The
 * nearest enclosing call is classified by toJniCall. Calls classified as FindClass, method-ID or
 * field-ID calls go to shared builder functions. Any other literal is looked up among the
 * project's processed RegisterNatives registrations.
 */
package com.android.tools.ndk.jni.reference

import com.android.tools.ndk.jni.model.FindClassCall
import com.android.tools.ndk.jni.model.GetFieldIdCall
import com.android.tools.ndk.jni.model.GetMethodIdCall
import com.android.tools.ndk.jni.model.toJniCall
import com.android.tools.ndk.jni.service.JniMethodResolver
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCLiteralExpression

class JvmClassReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    val stringLiteral = element as? OCLiteralExpression ?: return arrayOf()
    // The strict lookup skips the literal itself. A literal outside any call leaves jniCall null
    // and falls through to the registration lookup in the else branch.
    val parentCall = PsiTreeUtil.getParentOfType(stringLiteral, OCCallExpression::class.java, true)
    val jniCall = parentCall?.toJniCall()

    when (jniCall) {
      is FindClassCall -> {
        return buildReferencesFromFindClassCall(jniCall, stringLiteral)
      }
      is GetMethodIdCall -> {
        return buildReferencesFromGetMethodIdCall(jniCall, stringLiteral)
      }
      is GetFieldIdCall -> {
        return buildReferencesFromGetFieldIdCall(jniCall, stringLiteral)
      }
      else -> {
        // Picks the first processed registration in which this literal maps to at least one
        // binding initializer. With no such registration, the literal gets no references.
        val processedNativeMethodRegistrations =
          JniMethodResolver.getInstance(stringLiteral.project).processAllRegisterNatives().firstOrNull {
            it.methodNameStringLiteralToBindingInitializer.get(stringLiteral).isNotEmpty()
          } ?: return arrayOf()

        // The literal's first initializer leads to its first binding key, and the first component
        // of that key is the JVM method the reference points to.
        val jvmMethod = processedNativeMethodRegistrations.bindingToInitializer
          .getKeys(processedNativeMethodRegistrations.methodNameStringLiteralToBindingInitializer.get(stringLiteral).first()).first().first
        return arrayOf(JvmMethodReference(jvmMethod, stringLiteral))
      }
    }
  }
}
