package com.android.tools.ndk.jni.service

import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.JvmObjectType
import com.android.tools.ndk.jni.model.JvmType
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCLiteralExpression

/** The value of a string literal expression (its quotes removed, adjacent literals joined); null for other expressions. */
val OCExpression.stringLiteral: String?
  get() = (this as? OCLiteralExpression)?.text?.trim()
    ?.takeIf { it.startsWith("\"") && it.endsWith("\"") && it.length >= 2 }
    ?.let { Regex("\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(it).joinToString("") { m -> m.groupValues[1] } }

/**
 * The type a FindClass name stands for: `a/b/C` is the class, `[I` or `[La/b/C;` an array type (FindClass takes
 * array descriptors as they are). Null for a name that is no valid class name.
 */
fun String.toJvmTypeAsClassName(): JvmType? = when {
  isEmpty() -> null
  startsWith("[") -> JvmType.fromJvmStringOrNull(this)
  contains(';') || contains('.') -> null
  else -> JvmObjectType(FullyQualifiedClassName.fromString(this))
}
