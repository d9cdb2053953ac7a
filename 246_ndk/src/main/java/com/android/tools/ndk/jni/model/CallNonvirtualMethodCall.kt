/*
 * Models a JNI CallNonvirtual…Method call, which names both the object and the class whose method
 * implementation is invoked.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

data class CallNonvirtualMethodCall(
    override val callExpression: OCCallExpression,
    val objectExpression: OCExpression,
    val classExpression: OCExpression,
    override val methodIdExpression: OCExpression,
    override val args: List<OCExpression>,
    override val type: JvmPrimitiveType?,
    override val varargVariation: String = "",
) : JvmMethodCall(), HasTypeVariation<JvmPrimitiveType> {
    override val functionName: String
        get() = "CallNonvirtual${typeString}Method${varargVariation}"

    /**
     * Only the return type can vary here: JNI has no static nonvirtual form, so, unlike
     * CallMethodCall, this model has no toggleStaticity.
     */
    override fun alterType(newType: JvmPrimitiveType?): CallNonvirtualMethodCall = copy(type = newType)
}
