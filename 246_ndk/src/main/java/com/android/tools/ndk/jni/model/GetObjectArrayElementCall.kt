/*
 * Models an array element read that keeps only the array expression and has a fixed function name.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

data class GetObjectArrayElementCall(
  override val callExpression: OCCallExpression,
  val arrayExpression: OCExpression
) : ReturnJvmValueCall() {
  override val functionName: String
    get() = "GetObjectArrayElement"
}
