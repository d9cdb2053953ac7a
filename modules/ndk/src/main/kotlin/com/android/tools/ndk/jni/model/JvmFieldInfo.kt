package com.android.tools.ndk.jni.model

import com.android.tools.ndk.jni.utils.isStatic
import com.intellij.psi.PsiField

/** A JVM field: its class, name, type and staticity. */
data class JvmFieldInfo(
  val className: FullyQualifiedClassName,
  val fieldName: String,
  val fieldType: JvmType,
  val isStatic: Boolean,
) {
  companion object {
    /** The field's info; null when its class or type has no JVM name. */
    @JvmStatic
    fun fromPsiField(field: PsiField): JvmFieldInfo? {
      val className = field.containingClass?.let { FullyQualifiedClassName.fromJavaClass(it) } ?: return null
      val type = JvmType.fromJavaType(field.type) ?: return null
      return JvmFieldInfo(className, field.name, type, field.isStatic())
    }
  }
}
