/*
 * Routes completion inside C/C++ string literals to one of two JNI providers by what surrounds the
 * literal. A literal in a call that maps to a FindClass call gets class names; otherwise a literal
 * anywhere inside a braced initializer gets the RegisterNatives provider, and any other literal
 * gets nothing. Each provider is created fresh per request with an empty context.
 */
package com.android.tools.ndk.jni.completion

import com.android.tools.ndk.jni.model.FindClassCall
import com.android.tools.ndk.jni.model.toJniCall
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCLiteralExpression

/**
 * JNI completion in C/C++ string literals: class names in a `FindClass` call's literal
 * ([JniFindClassCompletionProvider]), and a RegisterNatives table entry's method name and signature
 * ([JniRegisterNativesCompletionProvider]).
 */
class JniCompletionContributor : CompletionContributor() {
  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    val literal = PsiTreeUtil.getParentOfType(parameters.position, OCLiteralExpression::class.java, false) ?: return
    val call = PsiTreeUtil.getParentOfType(literal, OCCallExpression::class.java, true)
    // The FindClass check comes first, so a FindClass literal that sits inside an initializer
    // still gets class names.
    when {
      call?.toJniCall() is FindClassCall -> JniFindClassCompletionProvider().addCompletionVariants(parameters, ProcessingContext(), result)
      PsiTreeUtil.getParentOfType(literal, OCCompoundInitializer::class.java, true) != null ->
        JniRegisterNativesCompletionProvider().addCompletionVariants(parameters, ProcessingContext(), result)
    }
  }
}
