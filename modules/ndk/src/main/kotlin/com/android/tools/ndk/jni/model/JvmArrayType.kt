package com.android.tools.ndk.jni.model

/** A JVM array type of [elementType]. */
data class JvmArrayType(val elementType: JvmType) : JvmType() {

  override fun isDerivedFromGenericType(): Boolean = elementType.isDerivedFromGenericType()

  /** jintArray, jbyteArray ... for arrays of primitives; jobjectArray for arrays of objects and of arrays. */
  override fun toJniType(): String = when (elementType) {
    is JvmPrimitiveType -> elementType.toJniType() + "Array"
    else -> "jobjectArray"
  }

  override fun toJvmType(): String = "[" + elementType.toJvmType()

  override fun toShortJavaType(): String = elementType.toShortJavaType() + "[]"
}
