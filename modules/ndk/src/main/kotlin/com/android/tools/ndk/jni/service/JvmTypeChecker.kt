package com.android.tools.ndk.jni.service

import com.android.tools.ndk.jni.model.CLASS_TYPE
import com.android.tools.ndk.jni.model.ClassTypeInfo
import com.android.tools.ndk.jni.model.JvmArrayType
import com.android.tools.ndk.jni.model.JvmObjectType
import com.android.tools.ndk.jni.model.JvmPrimitiveType
import com.android.tools.ndk.jni.model.JvmType
import com.android.tools.ndk.jni.model.JvmTypeInfo
import com.android.tools.ndk.jni.model.OBJECT_TYPE
import com.android.tools.ndk.jni.model.SimpleTypeInfo
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.util.InheritanceUtil

/**
 * Checks JVM values that JNI code passes around against the types that a method, field or class expects. A class the
 * project does not hold is taken to fit, so that only known mismatches are reported.
 */
class JvmTypeChecker(private val project: Project) {

  /** Whether a value of [actual] may be passed where [expected] is wanted. */
  fun isAssignableFrom(expected: JvmTypeInfo, actual: JvmTypeInfo): Boolean = when (expected) {
    is ClassTypeInfo -> actual is ClassTypeInfo && isSubtype(actual.classType, expected.classType)
    is SimpleTypeInfo -> when (actual) {
      is ClassTypeInfo -> isSubtype(CLASS_TYPE, expected.type)
      is SimpleTypeInfo -> isSubtype(actual.type, expected.type)
      else -> false
    }
    else -> false
  }

  /**
   * Whether [receiver] reaches the members of [hole]'s class: a class object for static members ([hole] a
   * [ClassTypeInfo]), an object for instance members. With [allowSuperclass], a superclass of the member's class
   * is enough too.
   */
  fun containsMembersOf(receiver: JvmTypeInfo, hole: JvmTypeInfo, allowSuperclass: Boolean): Boolean {
    val (actual, wanted) = when {
      hole is ClassTypeInfo && receiver is ClassTypeInfo -> receiver.classType to hole.classType
      hole is SimpleTypeInfo && receiver is SimpleTypeInfo -> receiver.type to hole.type
      else -> return false
    }
    return isSubtype(actual, wanted) || (allowSuperclass && isSubtype(wanted, actual))
  }

  private fun isSubtype(sub: JvmType, sup: JvmType): Boolean = when {
    sub == sup -> true
    sub is JvmPrimitiveType || sup is JvmPrimitiveType -> false
    sup == OBJECT_TYPE -> true
    sub is JvmArrayType && sup is JvmArrayType ->
      sub.elementType !is JvmPrimitiveType && sup.elementType !is JvmPrimitiveType && isSubtype(sub.elementType, sup.elementType)
    sub is JvmObjectType && sup is JvmObjectType -> {
      val subClass = JniInfoInferencer.getInstance(project).findPsiClass(sub)
      subClass == null || InheritanceUtil.isInheritor(subClass, sup.className.java)
    }
    else -> false
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JvmTypeChecker = project.service()
  }
}
