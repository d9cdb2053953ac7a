// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtElement: a node of a Kotlin file's syntax tree.
package org.jetbrains.kotlin.psi

import com.intellij.psi.PsiElement

interface KtElement : PsiElement {
  val containingKtFile: KtFile
    get() = containingFile as KtFile
}
