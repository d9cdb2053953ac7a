package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

/** A JNI call of this family; [functionName] names its variation. */
data class NewRefCall(
  override val callExpression: OCCallExpression,
  val objectExpression: OCExpression,
  val isWeak: Boolean,
  val isGlobal: Boolean,
) : ReturnJvmValueCall() {
  override val functionName: String
    get() = "New${if (isWeak) "Weak" else ""}${if (isGlobal) "Global" else "Local"}Ref"
}
