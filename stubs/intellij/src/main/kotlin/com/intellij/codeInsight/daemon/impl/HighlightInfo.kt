// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.impl.HighlightInfo: one problem highlighted in a
// file (a file-level one is shown above the file's editors).
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.psi.PsiElement

class HighlightInfo(
  val description: String,
  val severity: HighlightSeverity,
  val startOffset: Int,
  val endOffset: Int,
  val isFileLevelAnnotation: Boolean = false,
) {
  /** A highlight of one type, built step by step. */
  class Builder internal constructor(private val type: HighlightInfoType) {
    private var range = 0 to 0
    private var fileLevel = false
    private var text = ""

    fun range(element: PsiElement): Builder = apply { range = element.textRange.startOffset to element.textRange.endOffset }

    fun fileLevelAnnotation(): Builder = apply { fileLevel = true }

    fun description(description: String): Builder = apply { text = description }

    fun create(): HighlightInfo? = HighlightInfo(text, type.severity, range.first, range.second, fileLevel)
  }

  companion object {
    @JvmStatic fun newHighlightInfo(type: HighlightInfoType): Builder = Builder(type)
  }
}
