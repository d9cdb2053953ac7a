/*
 * Models a call that reads a JNI field as an immutable data value. Edits return copies, and the
 * function name is rebuilt from staticity and type on every read.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

/**
 * A model object for methods `GetXField()` and `GetStaticXField()`
 */
data class GetFieldCall(
  override val callExpression: OCCallExpression,
  override val receiverExpression: OCExpression,
  override val fieldIdExpression: OCExpression,

  override val type: JvmPrimitiveType?,
  override val isStatic: Boolean,

  ) : ReturnJvmValueCall(), DelegatingJvmField {

  override val functionName: String
    get() = "Get${static}${typeString}Field"

  override fun toggleStaticity() = copy(isStatic = !isStatic)

  /**
   * The copy keeps every other property, and a null type is accepted.
   */
  override fun alterType(newType: JvmPrimitiveType?): GetFieldCall {
    return copy(type = newType)
  }
}
