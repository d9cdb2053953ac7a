/*
 * Models a JNI FindClass call; the class name expression is nullable, so the argument may be
 * absent.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

data class FindClassCall(
    override val callExpression: OCCallExpression,
    val classNameExpression: OCExpression?,
) : ReturnJvmValueCall() {
    override val functionName: String
        get() = "FindClass"
}
