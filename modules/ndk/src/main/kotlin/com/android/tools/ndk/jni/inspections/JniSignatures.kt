package com.android.tools.ndk.jni.inspections

import com.android.tools.ndk.jni.model.SimpleParameterDeclaration
import com.android.tools.ndk.jni.utils.resolvePrimitiveJniType
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.types.OCNumericType
import com.jetbrains.cidr.lang.types.OCType

/** The JNI reference types; in C (not C++) jni.h makes them all one pointer type, so they are interchangeable. */
private val REFERENCE_TYPES = setOf(
  "jobject", "jclass", "jstring", "jthrowable", "jarray", "jobjectArray", "jbooleanArray", "jbyteArray", "jcharArray",
  "jshortArray", "jintArray", "jlongArray", "jfloatArray", "jdoubleArray", "jweak")

/** The distinct signatures (by parameter types) of these signatures; names are those of the first of each. */
fun List<List<SimpleParameterDeclaration>>.unify(): List<List<SimpleParameterDeclaration>> =
  distinctBy { declarations -> declarations.map { normalize(it.type) } }

/**
 * Whether the C [type] (as written, else as resolved) is the JNI type [jniType]: the same name; in C, any two JNI
 * reference types; for a numeric type, the JNI primitive it resolves to.
 */
fun isCompatibleWithJniType(type: OCType?, file: PsiFile?, jniType: String, isCpp: Boolean): Boolean {
  type ?: return false
  val actual = normalize(type.aliasName ?: type.name)
  val expected = normalize(jniType)
  return actual == expected ||
         (!isCpp && actual in REFERENCE_TYPES && expected in REFERENCE_TYPES) ||
         (type is OCNumericType && file != null && type.resolvePrimitiveJniType(file)?.toJniType() == expected)
}

/** The type with its spaces removed around `*` and collapsed elsewhere, e.g. `JNIEnv *` to `JNIEnv*`. */
private fun normalize(type: String) = type.trim().replace(Regex("\\s*\\*\\s*"), "*").replace(Regex("\\s+"), " ")
