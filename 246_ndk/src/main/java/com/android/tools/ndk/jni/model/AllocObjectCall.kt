/*
 * Models a JNI AllocObject call in C/C++ source, holding the call and its class argument
 * expression.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression

data class AllocObjectCall(
    override val callExpression: OCCallExpression,
    val classExpression: OCExpression,
) : ReturnJvmValueCall() {
    override val functionName: String
        get() = "AllocObject"
}
