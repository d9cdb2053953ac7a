package com.android.tools.ndk.jni.reference

import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.JvmFieldInfo
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.cidr.lang.psi.OCLiteralExpression

/** A field name in a GetFieldID string literal, naming the field [fieldName] of type [fieldType] (a descriptor) in [className]. */
class JvmFieldReference(
  val className: FullyQualifiedClassName,
  val fieldName: String,
  val fieldType: String,
  override val element: OCLiteralExpression,
) : PsiReference {
  override fun resolve(): PsiElement? =
    JavaPsiFacade.getInstance(element.project).findClass(className.java, GlobalSearchScope.allScope(element.project))
      ?.findFieldByName(fieldName, true)

  /** Whether [element] is the field: the same class, name and type (staticity is GetFieldID's own check). */
  override fun isReferenceTo(element: PsiElement): Boolean =
    (element as? PsiField)?.let { JvmFieldInfo.fromPsiField(it) }
      ?.let { it.className == className && it.fieldName == fieldName && it.fieldType.toJvmType() == fieldType } ?: false
}
