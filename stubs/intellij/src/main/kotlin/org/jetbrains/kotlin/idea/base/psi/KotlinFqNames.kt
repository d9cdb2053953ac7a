// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.base.psi.kotlinFqName: an element's qualified name.
package org.jetbrains.kotlin.idea.base.psi

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.name.FqName

/** The qualified name of a class (null for other elements and for classes without one). */
val PsiElement.kotlinFqName: FqName?
  get() = (this as? PsiClass)?.qualifiedName?.let(::FqName)
