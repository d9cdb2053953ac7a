/*
 * Models a recognised NewObjectArray call, keeping its element-class expression and its
 * initial-element expression.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

/** The JNI call `NewObjectArray`. */
data class NewObjectArrayCall(
  override val callExpression: OCCallExpression,
  val elementClassExpression: OCExpression,
  val initialElementExpression: OCExpression,
) : ReturnJvmValueCall() {
  /**
   * Fixed, because this call has no variations.
   */
  override val functionName: String
    get() = "NewObjectArray"
}
