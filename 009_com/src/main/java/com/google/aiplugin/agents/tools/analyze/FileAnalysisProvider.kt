package com.google.aiplugin.agents.tools.analyze

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

/** Finds warnings in a file for the critic, for the languages it knows (an extension). */
interface FileAnalysisProvider {
  /** [file]'s warnings at least as bad as [minSeverity], or null when this provider does not analyze it. */
  fun getWarnings(file: PsiFile, minSeverity: Warning.Severity): List<Warning>?

  companion object {
    val EP_NAME: ExtensionPointName<FileAnalysisProvider> = ExtensionPointName("com.google.aiplugin.fileAnalysisProvider")

    /** The warnings of every provider that analyzes [file], sorted; null when none does. */
    fun getAllWarnings(file: PsiFile, minSeverity: Warning.Severity): List<Warning>? {
      val results = EP_NAME.extensionList.mapNotNull { it.getWarnings(file, minSeverity) }
      return if (results.isEmpty()) null else results.flatten().distinct().sorted()
    }
  }
}
