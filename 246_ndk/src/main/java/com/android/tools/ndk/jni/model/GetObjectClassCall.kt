/*
 * Models a call with one object argument and a fixed function name, with no staticity or type
 * variants.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

data class GetObjectClassCall(
  override val callExpression: OCCallExpression,
  val objectExpression: OCExpression
) : ReturnJvmValueCall() {
  override val functionName: String
    get() = "GetObjectClass"
}
