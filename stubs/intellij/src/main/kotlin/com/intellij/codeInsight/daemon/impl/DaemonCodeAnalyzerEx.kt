// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx. This host runs no
// highlighting passes: its analysis is always finished, and its highlights are the problems the language servers publish.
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
    ): Boolean {
      // The problems the language servers published for the document's file, as highlights.
      val file = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document) ?: return true
      val published = runCatching { com.intellij.platform.lsp.api.LspServerManager.getInstance(project).diagnostics[file.toNioPath().toUri().toString()] }
        .getOrNull() ?: return true
      fun offset(position: org.eclipse.lsp4j.Position) =
        (document.getLineStartOffset(position.line) + position.character).coerceAtMost(document.textLength)
      for (diagnostic in published.diagnostics) {
        val severity = when (diagnostic.severity) {
          org.eclipse.lsp4j.DiagnosticSeverity.Error -> HighlightSeverity.ERROR
          org.eclipse.lsp4j.DiagnosticSeverity.Warning -> HighlightSeverity.WARNING
          else -> HighlightSeverity.INFORMATION
        }
        val start = offset(diagnostic.range.start)
        val end = offset(diagnostic.range.end)
        if (minSeverity != null && severity < minSeverity || end < startOffset || start > endOffset) continue
        if (!processor.process(HighlightInfo(diagnostic.message, severity, start, end))) return false
      }
      return true
    }
  }
}
