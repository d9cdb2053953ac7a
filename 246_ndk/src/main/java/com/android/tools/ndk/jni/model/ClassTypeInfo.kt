/*
 * Describes a value known to be a Class object, and records which JVM type it represents.
 */
package com.android.tools.ndk.jni.model

data class ClassTypeInfo(val classType: JvmType) : ConcreteTypeInfo() {
    override val type: JvmObjectType
        get() = CLASS_TYPE

    override fun toString(): String {
        return "Class<${classType.toShortJavaType()}>"
    }
}
