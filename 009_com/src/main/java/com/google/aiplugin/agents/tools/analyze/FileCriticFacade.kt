/*
 * Each member passes its arguments unchanged to the top-level critic function of the same name.
 * Those functions are imported under aliases because an unaliased call inside the object would
 * resolve to the member itself and recurse.
 */
package com.google.aiplugin.agents.tools.analyze

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.google.aiplugin.agents.tools.analyze.analyzeChanges as analyzeFileChanges
import com.google.aiplugin.agents.tools.analyze.analyzeFile as analyzeWholeFile
import com.google.aiplugin.agents.tools.analyze.flushDocumentEdits as flushEdits

/** The critic's functions (FileCritic.kt) as the edit tools call them: `FileCritic.analyzeFile(...)`. */
object FileCritic {
  suspend fun analyzeFile(project: Project, file: VirtualFile, minSeverity: Warning.Severity = DEFAULT_MIN_SEVERITY): FileAnalysisResult? =
    analyzeWholeFile(project, file, minSeverity)

  suspend fun analyzeChanges(
    project: Project,
    file: VirtualFile,
    previous: FileAnalysisResult?,
    minSeverity: Warning.Severity = DEFAULT_MIN_SEVERITY,
  ): FileModificationAnalysisResult? = analyzeFileChanges(project, file, previous, minSeverity)

  /**
   * There are two overloads, one for a document and one for a virtual file, each reaching the
   * top-level function for that argument type.
   */
  fun flushDocumentEdits(project: Project, document: Document) = flushEdits(project, document)

  fun flushDocumentEdits(project: Project, file: VirtualFile) = flushEdits(project, file)
}
