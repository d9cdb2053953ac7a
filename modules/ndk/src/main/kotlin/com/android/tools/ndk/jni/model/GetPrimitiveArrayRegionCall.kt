/*
 * Models a recognised GetXArrayRegion call, holding the call expression, its array argument and
 * the element type that picks the variation.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

/** A JNI call of this family; [functionName] names its variation. */
data class GetPrimitiveArrayRegionCall(
  override val callExpression: OCCallExpression,
  val arrayExpression: OCExpression,
  override val type: JvmPrimitiveType?,
) : JniCall(), HasTypeVariation<JvmPrimitiveType> {
  /**
   * For example, DOUBLE gives "GetDoubleArrayRegion", and a null type gives
   * "GetObjectArrayRegion".
   */
  override val functionName: String
    get() = "Get${typeString}ArrayRegion"

  /**
   * Returns a new copy, and only the type differs.
   */
  override fun alterType(newType: JvmPrimitiveType?) = copy(type = newType)
}
