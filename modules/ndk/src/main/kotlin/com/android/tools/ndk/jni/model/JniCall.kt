package com.android.tools.ndk.jni.model

import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCQualifiedExpression

/** A recognised call of a JNI function (`env->Fn(...)` or `(*env)->Fn(env, ...)`); `toJniCall` builds it. */
sealed class JniCall {
  abstract val callExpression: OCCallExpression

  /** The JNI function's name for this call's variation, e.g. `CallStaticIntMethod`. */
  abstract val functionName: String

  /** The element naming the called function (after `->`). */
  val functionIdentifier: PsiElement
    get() = (callExpression.firstChild as? OCQualifiedExpression)?.identifyingElement ?: callExpression
}

/** A JNI call whose result is a JVM value (object, class, array or primitive). */
sealed class ReturnJvmValueCall : JniCall()

/** A call of a JVM method through a method ID (Call...Method, NewObject). */
sealed class JvmMethodCall : ReturnJvmValueCall() {
  abstract val methodIdExpression: com.jetbrains.cidr.lang.psi.OCExpression
  abstract val args: List<com.jetbrains.cidr.lang.psi.OCExpression>

  /** "", "A" (jvalue array) or "V" (va_list): how the arguments are passed. */
  abstract val varargVariation: String
}
