/*
 * Models a recognised RegisterNatives call, holding the class expression and the expression for
 * the table of methods to register.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

/** The JNI call `RegisterNatives`. */
data class RegisterNativesCall(
  override val callExpression: OCCallExpression,
  val classExpression: OCExpression,
  val methodsExpression: OCExpression,
) : JniCall() {
  /**
   * Fixed, because this call has no variations.
   */
  override val functionName: String
    get() = "RegisterNatives"
}
