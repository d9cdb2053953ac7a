@file:JvmName("FileCriticKt")

package com.google.aiplugin.agents.tools.analyze

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.tools.analyze.Warning.Severity
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.Processor
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import java.util.concurrent.TimeUnit
import com.intellij.openapi.progress.ProcessCanceledException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Provides services related to checking the correctness of files.

private val MAIN_PASSES_LOGGER =
  Logger.getInstance("FileCriticMainPasses")

internal val ANALYSIS_PROVIDER_LOGGER = Logger.getInstance(FileAnalysisProvider::class.java)

val DEFAULT_MIN_SEVERITY = Severity.WARNING

/**
 * Analyzes the given file and returns its warnings, or null if the file could not be found or
 * analyzed.
 *
 * @param project the project that the file is part of
 * @param file the file to analyze
 * @param minSeverity the minimum severity of warnings to include
 */
suspend fun analyzeFile(
  project: Project,
  file: VirtualFile,
  minSeverity: Severity = DEFAULT_MIN_SEVERITY,
): FileAnalysisResult? {
  val psi = readAction { PsiManager.getInstance(project).findFile(file) }
  return psi?.let { analyzeFile(it, minSeverity) }
}

/**
 * Analyzes the given PSI file and returns its warnings together with its modification stamp, or
 * null if the analysis failed.
 *
 * @param file the psi file to analyze
 * @param minSeverity the minimum severity of warnings to include
 */
suspend fun analyzeFile(
  file: PsiFile,
  minSeverity: Severity = DEFAULT_MIN_SEVERITY,
): FileAnalysisResult? {
  val useMainPasses = StudioBotFlags.getInstance().isAgentCriticViaMainPassesEnabled
  return try {
    val warnings =
      when (useMainPasses) {
        true -> analyzeFileViaMainPasses(file, minSeverity)
        false -> FileAnalysisProvider.getAllWarnings(file, minSeverity)
      }
    // The stamp is read when the result is built. analyzeChanges later compares it to decide
    // whether the file changed.
    warnings?.let {
      FileAnalysisResult(
        warnings = warnings,
        modificationStamp = file.modificationStamp,
      )
    }
  } catch (e: Throwable) {
    // Cancellation is rethrown; other failures are logged, and callers see null.
    if (e is CancellationException || e is ProcessCanceledException) throw e
    if (ApplicationManager.getApplication().isUnitTestMode) {
      if (useMainPasses) MAIN_PASSES_LOGGER.error(e) else ANALYSIS_PROVIDER_LOGGER.error(e)
    } else {
      val logger = if (useMainPasses) MAIN_PASSES_LOGGER else ANALYSIS_PROVIDER_LOGGER
      logger.warn("Failed to analyze ${file.name}", e)
    }
    null
  }
}

/**
 * Analyzes a file and reports the warnings fixed and introduced since a previous analysis.
 *
 * @param project the project that the file is part of
 * @param file the virtual file to analyze
 * @param previous optional result of an earlier analysis of the file, used as the baseline for
 *   the comparison.
 * @param minSeverity the minimum severity of warnings to include
 * @return the warnings fixed and introduced, or null if the analysis failed.
 */
suspend fun analyzeChanges(
  project: Project,
  file: VirtualFile,
  previous: FileAnalysisResult?,
  minSeverity: Severity = DEFAULT_MIN_SEVERITY,
): FileModificationAnalysisResult? {
  val psi = readAction { PsiManager.getInstance(project).findFile(file) }
  return psi?.let { analyzeChanges(it, previous, minSeverity) }
}

/**
 * Analyzes a PSI file and reports the warnings fixed and introduced since a previous analysis.
 *
 * @param file the target psi file
 * @param previous optional result of an earlier analysis of the file, used as the baseline for
 *   the comparison.
 * @param minSeverity the minimum severity of warnings to include
 * @return the warnings fixed and introduced, or null if the analysis failed.
 */
suspend fun analyzeChanges(
  file: PsiFile,
  previous: FileAnalysisResult?,
  minSeverity: Severity = DEFAULT_MIN_SEVERITY,
): FileModificationAnalysisResult? {
  // With no baseline, every current warning counts as introduced and nothing as fixed.
  return if (previous == null) {
    // Treat all initial issues as introduced
    val results = analyzeFile(file, minSeverity = minSeverity) ?: return null
    FileModificationAnalysisResult(
      warningsFixed = emptyList(),
      warningsIntroduced = results.warnings,
    )
  } else if (previous.modificationStamp != file.modificationStamp) {
    val results = analyzeFile(file, minSeverity = minSeverity) ?: return null
    return computeWarningChanges(previous.warnings, results.warnings)
  } else {
    // The file has not changed since the previous analysis
    FileModificationAnalysisResult(
      warningsFixed = emptyList(),
      warningsIntroduced = emptyList(),
    )
  }
}

private suspend fun analyzeFileViaMainPasses(
  file: PsiFile,
  minSeverity: Severity = DEFAULT_MIN_SEVERITY,
): List<Warning>? {
  val project = file.project
  val t0 = System.currentTimeMillis()
  val highlights = getHighlights(project, file, minSeverity)
  // The elapsed time covers both the daemon lookup and any main-pass run.
  val dt = System.currentTimeMillis() - t0
  // Null here is treated as a timeout, which is the null that analyzeFileWithMainPasses returns
  // when its 15-second limit expires.
  if (highlights == null) {
    MAIN_PASSES_LOGGER.warn("Timed out analyzing ${file.name}")
    return null
  }
  return highlights
    .filter { it.description != null }
    .mapNotNull {
      val severity = it.severity.toWarningSeverity()
      // This relies on Severity's natural ordering. Reordering its constants changes which
      // warnings pass the minSeverity filter.
      if (severity <= minSeverity) {
        Warning(
          description = it.description,
          severity = severity,
          startOffset = it.startOffset,
          endOffset = it.endOffset,
        )
      } else {
        null
      }
    }
    .distinct()
    .sorted()
    .also {
      MAIN_PASSES_LOGGER.info(
        "Found ${it.size} in ${file.name} for modstamp=${file.modificationStamp} took $dt ms"
      )
    }
}

private suspend fun getHighlights(
  project: Project,
  file: PsiFile,
  minSeverity: Severity,
): List<HighlightInfo>? {
  val (isOpen, document) =
    readAction {
      FileEditorManager.getInstance(project).isFileOpen(file.virtualFile) to
        PsiDocumentManager.getInstance(project).getDocument(file)
    }
  // The daemon only highlights files open in an editor. Closed files, or files without a document,
  // always go through the main passes.
  if (isOpen && document != null) {
    val highlights = readAction {
      // Daemon results are reused only after error analysis has finished. Otherwise they may be
      // partial, so this returns null and the main passes run instead.
      if (DaemonCodeAnalyzerEx.getInstanceEx(project).isErrorAnalyzingFinished(file)) {
        val highlights = mutableListOf<HighlightInfo>()
        DaemonCodeAnalyzerEx.processHighlights(
          document,
          project,
          minSeverity.toHighlightSeverity(),
          0,
          document.textLength,
          Processor {
            highlights.add(it)
            // Returning true keeps the processor going, so every highlight in the range is
            // collected.
            true
          },
        )
        highlights
      } else {
        MAIN_PASSES_LOGGER.info("Daemon analyzer not yet finished for ${file.name}")
        null
      }
    }
    if (highlights != null) {
      MAIN_PASSES_LOGGER.info("Using daemon analyzer for ${file.name}")
      return highlights
    }
  }

  MAIN_PASSES_LOGGER.info("Using MainPassesRunner for ${file.name}")
  return analyzeFileWithMainPasses(project, file, minSeverity)
}

// Runs the main highlighting passes on a background dispatcher, giving up after 15 seconds.
private suspend fun analyzeFileWithMainPasses(
  project: Project,
  file: PsiFile,
  minSeverity: Severity,
): List<HighlightInfo>? =
  withTimeoutOrNull(TimeUnit.SECONDS.toMillis(15)) {
    withContext(Dispatchers.Default) {
      analyzeFileWithMainPassesHighlights(project, file, minSeverity)
    }
  }

/** Summarizes a list of warnings by count (error v. warning) */
fun List<Warning>.summarize(prefix: String = "This change introduces "): String {
  val errors = count { it.severity == Severity.ERROR }
  // Everything that is not an ERROR, including weak warnings, is counted as a warning.
  val warnings = size - errors

  // Example: 1 error and 2 warnings give "This change introduces 1 error and 2 warnings". An empty
  // list gives "This change introduces no warnings".
  return StringBuilder().apply {
    append(prefix)

    if (errors > 0) {
      append("$errors error${if (errors != 1) "s" else ""}")
      if (warnings > 0) {
        append(" and ")
      }
    }

    if (warnings > 0) {
      append("$warnings warning${if (warnings != 1) "s" else ""}")
    } else if (errors == 0) {
      append("no warnings")
    }
  }.toString()
}

/** Converts a list of warnings into human-readable descriptions. */
suspend fun List<Warning>.describe(project: Project, file: VirtualFile): String {
  return describe(
    readAction {
      PsiManager.getInstance(project).findFile(file)?.text
    }
  )
}

/** Converts a list of warnings into human-readable descriptions. */
fun List<Warning>.describe(fileText: String?): String {
  // An empty list yields an empty string rather than a header or placeholder.
  if (isEmpty()) {
    return ""
  }
  return joinToString("\n") { it.describe(fileText).trim() }
}

/**
 * Severities not listed fall back to WARNING. INFO and INFORMATION are demoted to WEAK_WARNING
 * rather than dropped.
 */
internal fun HighlightSeverity.toWarningSeverity(): Severity =
  when (this) {
    HighlightSeverity.ERROR -> Severity.ERROR
    HighlightSeverity.WARNING,
    HighlightSeverity.GENERIC_SERVER_ERROR_OR_WARNING -> Severity.WARNING
    HighlightSeverity.WEAK_WARNING,
    HighlightSeverity.INFO,
    HighlightSeverity.INFORMATION -> Severity.WEAK_WARNING
    else -> Severity.WARNING
  }

/**
 * The when has no else, so adding a Severity constant forces this mapping to be updated.
 */
internal fun Severity.toHighlightSeverity(): HighlightSeverity =
  when (this) {
    Severity.ERROR -> HighlightSeverity.ERROR
    Severity.WARNING -> HighlightSeverity.WARNING
    Severity.WEAK_WARNING -> HighlightSeverity.WEAK_WARNING
  }

/** Compares two warning lists by description and returns the warnings fixed and introduced. */
fun computeWarningChanges(
  before: List<Warning>,
  after: List<Warning>,
): FileModificationAnalysisResult {
  // Matching is by description text only, so a warning that merely moved to another offset is
  // neither fixed nor introduced. Example: before {A, B}, after {B, C} gives introduced [C] and
  // fixed [A].
  val introducedWarnings =
    if (after.isEmpty()) {
      emptyList()
    } else {
      val alreadySeen = before.map { it.description }.toSet()
      after.filter { !alreadySeen.contains(it.description) }
    }
  val fixedWarnings =
    if (before.isEmpty()) {
      emptyList()
    } else {
      val newErrors = after.map { it.description }.toSet()
      before.filter { !newErrors.contains(it.description) }
    }
  return FileModificationAnalysisResult(fixedWarnings, introducedWarnings)
}

/** Flushes the current document changes to the PSI. */
@RequiresWriteLock
fun flushDocumentEdits(project: Project, file: VirtualFile) {
  // A file without PSI has nothing to commit, so this returns silently.
  val psiFile = PsiManager.getInstance(project).findFile(file) ?: return
  val pdm = PsiDocumentManager.getInstance(project)
  // Only an already-loaded document can hold uncommitted edits, so no document is loaded just to
  // commit it.
  pdm.getCachedDocument(psiFile)?.let {
    pdm.commitDocument(it)
  }
}

/** Flushes the current document changes to the PSI. */
@RequiresWriteLock
fun flushDocumentEdits(project: Project, document: Document) {
  val pdm = PsiDocumentManager.getInstance(project)
  pdm.commitDocument(document)
}
