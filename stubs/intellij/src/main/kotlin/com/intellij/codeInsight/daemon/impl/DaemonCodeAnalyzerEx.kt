// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx. This host runs no
// highlighting passes: its analysis is always finished and finds no problems.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.Processor

class DaemonCodeAnalyzerEx private constructor() {
  fun isErrorAnalyzingFinished(file: PsiFile): Boolean = true

  companion object {
    private val instance = DaemonCodeAnalyzerEx()

    @JvmStatic
    fun getInstanceEx(project: Project): DaemonCodeAnalyzerEx = instance

    /** Hands each highlight of at least [minSeverity] between the offsets to [processor]; true when all were handled. */
    @JvmStatic
    fun processHighlights(
      document: Document,
      project: Project,
      minSeverity: HighlightSeverity?,
      startOffset: Int,
      endOffset: Int,
      processor: Processor<in HighlightInfo>,
    ): Boolean = true
  }
}
