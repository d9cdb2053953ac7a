/*
 * Links a FindClass class name to its Java class, searched in all scopes, and answers usage checks
 * for that class or any package enclosing it.
 */
package com.android.tools.ndk.jni.reference

import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiPackage
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.cidr.lang.psi.OCLiteralExpression

/** A class name in a FindClass string literal (`a/b/Outer$Inner`), naming the class, and through it its packages. */
class JvmClassReference(val className: FullyQualifiedClassName, override val element: OCLiteralExpression) : PsiReference {
  override fun resolve(): PsiElement? =
    JavaPsiFacade.getInstance(element.project).findClass(className.java, GlobalSearchScope.allScope(element.project))

  /**
   * A package matches when it is the class's package or one of its ancestors. For example, for
   * packages a and b, "a" and "a.b" match but "a.bc" does not.
   */
  override fun isReferenceTo(element: PsiElement): Boolean = when (element) {
    is PsiClass -> FullyQualifiedClassName.fromJavaClass(element) == className
    is PsiPackage -> className.packages.joinToString(".").let { it == element.qualifiedName || it.startsWith(element.qualifiedName + ".") }
    else -> false
  }
}
