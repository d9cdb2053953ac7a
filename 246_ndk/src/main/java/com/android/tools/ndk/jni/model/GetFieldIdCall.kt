/*
 * Holds the parts of a field ID lookup call, where the name and type arguments may be null.
 * Flipping staticity yields a copy and changes the rebuilt function name.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

/**
 * A model object for methods `GetFieldID()` and `GetStaticFieldID()`
 */
data class GetFieldIdCall(
  override val callExpression: OCCallExpression,
  val classExpression: OCExpression,
  val fieldNameExpression: OCExpression?,
  val fieldTypeExpression: OCExpression?,

  override val isStatic: Boolean,

  ) : JniCall(), HasStaticityVariation {

  override fun toggleStaticity() = copy(isStatic = !isStatic)

  override val functionName: String
    get() = "Get${static}FieldID"
}
