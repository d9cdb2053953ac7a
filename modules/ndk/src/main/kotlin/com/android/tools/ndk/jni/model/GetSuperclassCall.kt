/*
 * Models a recognised GetSuperclass call, keeping the call expression and the class expression
 * whose superclass it asks for.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

/** The JNI call `GetSuperclass`. */
data class GetSuperclassCall(
  override val callExpression: OCCallExpression,
  val baseClassExpression: OCExpression,
) : ReturnJvmValueCall() {
  /**
   * Fixed, because this call has no variations.
   */
  override val functionName: String
    get() = "GetSuperclass"
}
