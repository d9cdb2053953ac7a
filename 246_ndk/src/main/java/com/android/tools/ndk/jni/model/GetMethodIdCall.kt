/*
 * Holds the parts of a method ID lookup call with optional name and type arguments. The function
 * name is recomputed from isStatic, so the copy from toggleStaticity reports the other variant.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

/**
 * A model object for methods `GetMethodID()` and `GetStaticMethodID()`
 */
data class GetMethodIdCall(
  override val callExpression: OCCallExpression,
  val classExpression: OCExpression,
  val methodNameExpression: OCExpression?,
  val methodTypeExpression: OCExpression?,

  override val isStatic: Boolean,

  ) : JniCall(), HasStaticityVariation {

  override fun toggleStaticity() = copy(isStatic = !isStatic)

  override val functionName: String
    get() = "Get${static}MethodID"
}
