package com.android.tools.ndk.jni.model

/** A native function whose name is no JNI name (it can be linked only through RegisterNatives). */
data class NormalNativeMethodId(override val functionName: String) : NativeMethodId()
