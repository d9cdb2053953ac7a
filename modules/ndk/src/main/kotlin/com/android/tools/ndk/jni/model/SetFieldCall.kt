/*
 * Models a recognised SetXField call: receiver, field ID and value, with a name that varies by
 * both staticity and value type.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

/** A JNI call of this family; [functionName] names its variation. */
data class SetFieldCall(
  override val callExpression: OCCallExpression,
  override val receiverExpression: OCExpression,
  override val fieldIdExpression: OCExpression,
  val valueExpression: OCExpression,
  override val type: JvmPrimitiveType?,
  override val isStatic: Boolean,
) : JniCall(), DelegatingJvmField {
  /**
   * Staticity comes before type. For example, with static "Static" and typeString "Int", the name
   * is "SetStaticIntField"; with "" and "Object", it is "SetObjectField".
   */
  override val functionName: String
    get() = "Set${static}${typeString}Field"

  /**
   * Returns a new copy whose staticity is flipped; the type and all expressions stay as they are.
   */
  override fun toggleStaticity() = copy(isStatic = !isStatic)

  /**
   * Returns a new copy, and only the type differs.
   */
  override fun alterType(newType: JvmPrimitiveType?) = copy(type = newType)
}
