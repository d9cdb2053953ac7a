package com.android.tools.ndk.jni.model

/** A JNI function that comes in one form per primitive type and an Object form ([type] null). */
interface HasTypeVariation<T : JvmPrimitiveType> {
  val type: T?

  /** The type's part of the function name: "Int", "Boolean" ... or "Object". */
  val typeString: String
    get() = type?.symbol?.name?.lowercase()?.replaceFirstChar { it.uppercase() } ?: "Object"

  fun alterType(newType: T?): HasTypeVariation<T>
}
