/*
 * Models a JNI Call…Method call whose function name is rebuilt from its staticity, return type and
 * vararg suffix, so edits can swap between variants.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

data class CallMethodCall(
    override val callExpression: OCCallExpression,
    val receiverExpression: OCExpression,
    override val methodIdExpression: OCExpression,
    override val args: List<OCExpression>,
    override val type: JvmPrimitiveType?,
    override val isStatic: Boolean,
    override val varargVariation: String = "",
) : JvmMethodCall(), HasStaticityVariation, HasTypeVariation<JvmPrimitiveType> {
    /**
     * This is computed on each read, so copies made by toggleStaticity or alterType report the
     * matching JNI function name.
     */
    override val functionName: String get() = "Call$static${typeString}Method$varargVariation"

    override fun toggleStaticity(): CallMethodCall = copy(isStatic = !isStatic)
    override fun alterType(newType: JvmPrimitiveType?): CallMethodCall = copy(type = newType)
}
