// Stand-in for the IntelliJ Platform's org.jetbrains.uast conversion (UastContext.kt): a Kotlin PSI element as UAST.
package org.jetbrains.uast

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtProperty

/** This element as a UAST element of type [T], or null when it is none (this host converts Kotlin PSI only). */
inline fun <reified T : UElement> PsiElement?.toUElementOfType(): T? =
  when (this) {
    is KtFile -> UFile(this)
    is KtClassOrObject -> UClass(this)
    is KtNamedFunction -> UMethod(this)
    is KtProperty -> UField(this)
    else -> null
  } as? T
