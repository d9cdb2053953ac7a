/*
 * Collects the highlights the IDE's analyzer already holds for the file's whole document, at or
 * above the minimum severity, inside a read action; a file with no document yields an empty list.
 */
package com.google.aiplugin.agents.tools.analyze

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.util.Processor

/** The IDE's highlights of [file] at least as bad as [minSeverity], collected over its whole document. */
internal suspend fun analyzeFileWithMainPassesHighlights(project: Project, file: PsiFile, minSeverity: Warning.Severity): List<HighlightInfo> =
  readAction {
    val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return@readAction emptyList()
    val highlights = mutableListOf<HighlightInfo>()
    // The processor returns the result of add, which is true for this list, so processing never
    // stops early.
    DaemonCodeAnalyzerEx.processHighlights(document, project, minSeverity.toHighlightSeverity(), 0, document.textLength, Processor { highlights.add(it) })
    highlights
  }
