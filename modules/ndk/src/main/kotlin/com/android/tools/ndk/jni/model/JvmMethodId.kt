package com.android.tools.ndk.jni.model

/** A JVM method as JNI names it: its class, its name and its descriptor (e.g. `(ILjava/lang/String;)V`). */
data class JvmMethodId(val className: FullyQualifiedClassName, val methodName: String, val methodType: String)
