package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression

/** A `New<Type>Array` call, e.g. NewIntArray; [type] is the element type. */
data class NewPrimitiveArrayCall(
  override val callExpression: OCCallExpression,
  val type: JvmPrimitiveType,
) : ReturnJvmValueCall() {
  override val functionName: String
    get() = "New${type.symbol.name.lowercase().replaceFirstChar { it.uppercase() }}Array"
}
