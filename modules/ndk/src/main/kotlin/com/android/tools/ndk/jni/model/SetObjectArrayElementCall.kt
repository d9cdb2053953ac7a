/*
 * Models a recognised SetObjectArrayElement call, keeping the array expression and the value
 * expression it stores.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

/** The JNI call `SetObjectArrayElement`. */
data class SetObjectArrayElementCall(
  override val callExpression: OCCallExpression,
  val arrayExpression: OCExpression,
  val valueExpression: OCExpression,
) : JniCall() {
  /**
   * Fixed, because this call has no variations.
   */
  override val functionName: String
    get() = "SetObjectArrayElement"
}
