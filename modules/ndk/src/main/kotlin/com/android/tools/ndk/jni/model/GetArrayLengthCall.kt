/*
 * Models a recognised GetArrayLength call, keeping the call expression and the array expression it
 * measures.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

/** The JNI call `GetArrayLength`. */
data class GetArrayLengthCall(
  override val callExpression: OCCallExpression,
  val arrayExpression: OCExpression,
) : ReturnJvmValueCall() {
  /**
   * Fixed, because this call has no type or staticity variations.
   */
  override val functionName: String
    get() = "GetArrayLength"
}
