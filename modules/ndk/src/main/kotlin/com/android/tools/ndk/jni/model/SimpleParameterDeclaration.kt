package com.android.tools.ndk.jni.model

/** A C parameter declaration, its type and its name, e.g. `JNIEnv *env` or `jint count`. */
data class SimpleParameterDeclaration(val type: String, val name: String) {
  /** From a pair of type and name. */
  constructor(typeAndName: Pair<String, String>) : this(typeAndName.first, typeAndName.second)

  override fun toString() = if (type.endsWith("*")) "$type$name" else "$type $name"
}
