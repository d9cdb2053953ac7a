package com.android.tools.ndk.jni.model

/**
 * A JVM class type. [isThrowable] tells jthrowable from jobject; a type that stands for a generic type parameter
 * (replaced by its bound) is [derivedFromGenericType].
 */
data class JvmObjectType @JvmOverloads constructor(
  val className: FullyQualifiedClassName,
  val isThrowable: Boolean = false,
  private val derivedFromGenericType: Boolean = false,
) : JvmType() {

  override fun isDerivedFromGenericType(): Boolean = derivedFromGenericType

  /** The jni.h type: jstring and jclass for String and Class, jthrowable for throwables, else jobject. */
  override fun toJniType(): String = when {
    className.jvm == "java/lang/String" -> "jstring"
    className.jvm == "java/lang/Class" -> "jclass"
    isThrowable -> "jthrowable"
    else -> "jobject"
  }

  override fun toJvmType(): String = "L${className.jvm};"

  override fun toShortJavaType(): String = className.shortName
}
