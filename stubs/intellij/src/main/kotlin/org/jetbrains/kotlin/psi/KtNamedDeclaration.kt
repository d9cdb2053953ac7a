// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtNamedDeclaration: a declaration with a name.
package org.jetbrains.kotlin.psi

import com.intellij.psi.PsiNamedElement

interface KtNamedDeclaration : KtDeclaration, PsiNamedElement
