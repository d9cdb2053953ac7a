// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.asJava.classes.KtLightClass: the Java view of a Kotlin class
// or object: its qualified name (nested classes joined by dots), the class it is nested in, its nested classes and its
// functions as light methods.
package org.jetbrains.kotlin.asJava.classes

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiMethod
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.asJava.elements.KtLightMethod
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtNamedFunction

class KtLightClass(val kotlinOrigin: KtClassOrObject) : PsiClass, PsiElement by kotlinOrigin {
  override val containingClass: PsiClass?
    get() = PsiTreeUtil.getParentOfType(kotlinOrigin, KtClassOrObject::class.java, true)?.let { KtLightClass(it) }

  override val qualifiedName: String?
    get() = kotlinOrigin.name?.let { name ->
      containingClass?.qualifiedName?.let { "$it.$name" }
        ?: listOf(kotlinOrigin.containingKtFile.packageFqName.asString(), name).filter { it.isNotEmpty() }.joinToString(".")
    }

  override val containingFile: PsiFile get() = kotlinOrigin.containingKtFile

  override val innerClasses: Array<PsiClass>
    get() = kotlinOrigin.declarations.filterIsInstance<KtClassOrObject>().map { KtLightClass(it) }.toTypedArray()

  override val methods: Array<PsiMethod>
    get() = kotlinOrigin.declarations.filterIsInstance<KtNamedFunction>().map { KtLightMethod(it) }.toTypedArray()

  override val navigationElement: PsiElement get() = kotlinOrigin

  override fun hasModifierProperty(name: String): Boolean =
    kotlinOrigin.modifierList?.hasModifier(org.jetbrains.kotlin.lexer.KtModifierKeywordToken(name)) == true

  override fun equals(other: Any?) = other is KtLightClass && other.kotlinOrigin == kotlinOrigin
  override fun hashCode() = kotlinOrigin.hashCode()
  override fun toString() = "KtLightClass:$qualifiedName"
}
