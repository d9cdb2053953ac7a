package com.android.tools.ndk.jni.model

/** What the JNI inference knows of a C expression's JVM value. */
sealed class JvmTypeInfo

/** A known JVM type: an object/primitive value ([SimpleTypeInfo]) or a class object ([ClassTypeInfo]). */
abstract class ConcreteTypeInfo : JvmTypeInfo() {
  abstract val type: JvmType
}

/** A value of [type]. */
data class SimpleTypeInfo(override val type: JvmType) : ConcreteTypeInfo() {
  override fun toString() = type.toShortJavaType()
}

/** A C value that is no JVM value. */
object IllegalTypeInfo : JvmTypeInfo() {
  override fun toString() = "<illegal>"
}

fun JvmType.toTypeInfo(): JvmTypeInfo = SimpleTypeInfo(this)

fun JvmType.toClassTypeInfo(): JvmTypeInfo = ClassTypeInfo(this)

@JvmField val intTypeInfo = SimpleTypeInfo(INT_TYPE)
@JvmField val booleanArrayTypeInfo = SimpleTypeInfo(JvmArrayType(BOOLEAN_TYPE))
@JvmField val byteArrayTypeInfo = SimpleTypeInfo(JvmArrayType(BYTE_TYPE))
@JvmField val charArrayTypeInfo = SimpleTypeInfo(JvmArrayType(CHAR_TYPE))
@JvmField val shortArrayTypeInfo = SimpleTypeInfo(JvmArrayType(SHORT_TYPE))
@JvmField val intArrayTypeInfo = SimpleTypeInfo(JvmArrayType(INT_TYPE))
@JvmField val longArrayTypeInfo = SimpleTypeInfo(JvmArrayType(LONG_TYPE))
@JvmField val floatArrayTypeInfo = SimpleTypeInfo(JvmArrayType(FLOAT_TYPE))
@JvmField val doubleArrayTypeInfo = SimpleTypeInfo(JvmArrayType(DOUBLE_TYPE))
