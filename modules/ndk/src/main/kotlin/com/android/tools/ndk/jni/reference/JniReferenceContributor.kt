package com.android.tools.ndk.jni.reference

import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import com.jetbrains.cidr.lang.psi.OCLiteralExpression

/** Gives C/C++ string literals the JVM class, method and field references of the JNI calls they are passed to. */
class JniReferenceContributor : PsiReferenceContributor() {
  override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(OCLiteralExpression::class.java), JvmClassReferenceProvider())
  }
}
