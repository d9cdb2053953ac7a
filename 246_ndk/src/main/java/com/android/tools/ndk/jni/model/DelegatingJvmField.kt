/*
 * Describes a JVM field access by its receiver and field ID expressions, with switchable staticity
 * and type.
 */
package com.android.tools.ndk.jni.model

import com.jetbrains.cidr.lang.psi.OCExpression

interface DelegatingJvmField : HasStaticityVariation, HasTypeVariation<JvmPrimitiveType> {
    val receiverExpression: OCExpression
    val fieldIdExpression: OCExpression
}
