/*
 * Models a recognised NewObject call: the class, the constructor's method ID and the arguments,
 * passed in one of three ways.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

/** A JNI call of this family; [functionName] names its variation. */
data class NewObjectCall(
  override val callExpression: OCCallExpression,
  val classExpression: OCExpression,
  override val methodIdExpression: OCExpression,
  override val args: List<OCExpression>,
  override val varargVariation: String = "",
) : JvmMethodCall() {
  /**
   * The suffix picks the variant: "", "A" or "V" gives NewObject, NewObjectA or NewObjectV.
   */
  override val functionName: String
    get() = "NewObject$varargVariation"
}
