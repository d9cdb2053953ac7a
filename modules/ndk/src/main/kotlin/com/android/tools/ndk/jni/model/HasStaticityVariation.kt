package com.android.tools.ndk.jni.model

/** A JNI function that comes in a static and an instance form (GetFieldID / GetStaticFieldID ...). */
interface HasStaticityVariation {
  val isStatic: Boolean

  /** "Static" in the static form's name, else "". */
  val static: String
    get() = if (isStatic) "Static" else ""

  fun toggleStaticity(): HasStaticityVariation
}
