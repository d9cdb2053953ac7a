// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.base.codeInsight.ShortenReferencesFacility: shortens the
// qualified class names of Kotlin code, importing their classes (on this host's Kotlin PSI, from its text).
package org.jetbrains.kotlin.idea.base.codeInsight

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.QualifiedNameShortener
import org.jetbrains.kotlin.idea.base.psi.imports.addImport
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtPsiFactory

class ShortenReferencesFacility private constructor() {
  /** Shortens the names in [element]; the element as it then stands. */
  fun shorten(element: KtElement): PsiElement? {
    val file = element.containingKtFile
    val start = element.textRange.startOffset
    val shift = shortenIn(file, element.textRange)
    if (shift == null) return element
    return generateSequence(file.findElementAt(start + shift)) { it.parent }
      .firstOrNull { it.textRange.startOffset == start + shift && it.parent?.textRange?.startOffset != start + shift }
  }

  /** Shortens the names in [range] of [file]. */
  fun shorten(file: KtFile, range: TextRange) {
    shortenIn(file, range)
  }

  /** How far the imports moved the range, or null when nothing changed. */
  private fun shortenIn(file: KtFile, range: TextRange): Int? {
    val (text, imports) = QualifiedNameShortener.shorten(file.text, range.startOffset, range.endOffset, file.packageFqName.asString(), DEFAULT_PACKAGES)
    if (text == file.text) return null
    file.replace(KtPsiFactory(file.project).createFile(text))
    val before = file.text.length
    imports.forEach { file.addImport(FqName(it)) }
    return file.text.length - before
  }

  companion object {
    internal val DEFAULT_PACKAGES = listOf(
      "kotlin", "kotlin.annotation", "kotlin.collections", "kotlin.comparisons", "kotlin.io", "kotlin.ranges", "kotlin.sequences",
      "kotlin.text", "kotlin.jvm", "java.lang")

    private val instance = ShortenReferencesFacility()

    @JvmStatic fun getInstance(): ShortenReferencesFacility = instance
  }
}
