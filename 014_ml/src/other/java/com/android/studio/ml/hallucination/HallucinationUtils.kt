/*
 * Provides helpers for analysing chatbot answers for hallucinations: preparing code fragments,
 * normalizing Markdown code fences, and writing and reading result reports. A fragment can be
 * wrapped in a function, a Composable annotation or a MainActivity class, and shouldBeInActivity
 * decides the activity case. XML reports are built in one StringBuilder by calling startReports,
 * then addHallucinations for each cell, then endReports; addTotals can run at any point after
 * startReports. getHallucinationReports reads that XML back into a map keyed by row and column,
 * and a separate set of builders writes CSV with quoted cells.
 */
package com.android.studio.ml.hallucination

import com.android.studio.ml.bot.parse.CodeBlockParser
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.studio.ml.bot.parse.LanguageRecognizer
import com.android.tools.idea.studiobot.mimetype.displayName
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.io.File
import org.jetbrains.kotlin.idea.debugger.base.util.getRangeOfLine
import org.jetbrains.kotlin.idea.util.sourceRoots
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jsoup.Jsoup

/**
 * Uses the first source root whose path ends in "/java" or "/kotlin", and first throws
 * NoSuchElementException if there is none; the new AnalysisContext.kt is refreshed into the VFS
 * before it is opened in an editor.
 */
fun openFileInModule(project: Project, module: Module) {
  val root = module.sourceRoots.first { it.path.endsWith("/java") or it.path.endsWith("/kotlin") }
  val newFile = root.createChildData(Any(), "AnalysisContext.kt")
  VfsUtil.markDirtyAndRefresh(false, true, true, newFile)
  FileEditorManager.getInstance(project).openFile(newFile)
}

/**
 * A BLOCK qualifies if its text contains any of the four names as a substring, so "onCreateView"
 * also matches; a DECLARATION qualifies only if its parsed name equals one of them exactly.
 */
fun shouldBeInActivity(s: String, fragment: CodeFragment, context: PsiElement): Boolean =
  "MainActivity" in s ||
  when (fragment.type) {
    CodeFragmentType.BLOCK -> listOf("setContent", "setContentView", "findViewById", "onCreate").any { it in fragment.text }
    // The PSI is read inside a read action; with no parser for the language, or a
    // non-KtDeclaration result, the name is null and contains(null) is false.
    CodeFragmentType.DECLARATION -> listOf("setContent", "setContentView", "findViewById", "onCreate").contains(
      ReadAction.compute<String?, Throwable> {
        (CodeBlockParser.getInstance(fragment.language)?.getPsiForFragment(fragment, context) as? KtDeclaration)?.name
      }
    )
    else -> false
  }

/**
 * trimIndent runs after interpolation, so lines of a multi-line receiver after the first keep
 * their own indentation and can lower the common indent that gets trimmed.
 */
fun String.wrapInFunctionIf(condition: Boolean): String =
  when (condition) {
    false -> this
    true -> """
              fun f() {
                $this
              }
            """.trimIndent()
  }

/**
 * The annotation is fully qualified, so the result needs no import.
 */
fun String.addComposableAnnotationIf(condition: Boolean): String =
  when (condition) {
    false -> this
    true -> """
              @androidx.compose.runtime.Composable
              $this
            """.trimIndent()
  }

/**
 * The class name is the one shouldBeInActivity looks for in s.
 */
fun String.wrapInActivityIf(condition: Boolean): String =
  when (condition) {
    false -> this
    true -> """
              class MainActivity: androidx.activity.ComponentActivity() {
                $this
              }
            """.trimIndent()
  }

/**
 * Runs three passes, for example: "```kotlin\nval x = 1```" loses its tag, its closing fence moves
 * onto its own line as "```\nval x = 1\n```", and fence 0 becomes "```kotlin\n" if the body is
 * recognized as Kotlin.
 */
fun fixupCodeBlocks(contents: String): String {
  // Strip language tags from opening code blocks, e.g.
  // "```kotlin\nCode\n```" -> "```\nCode\n```"
  var fixedContents = """```[a-z]+\s""".toRegex().replace(contents, "```\n")
  // Fix closing code blocks, e.g.
  // "```kotlin\nCode```" -> "```kotlin\nCode\n```"
  fixedContents = """.```""".toRegex().replace(fixedContents) { r -> "${r.value.first()}\n```" }
  // Tag the opening backticks of each code block with the recognized language, e.g.
  // "```\nCode\n```" -> "```kotlin\nCode\n```"
  contents.split("```").forEachIndexed { index, codeBlock ->
    when (index % 2) {
      // Odd split indices are block bodies, and index - 1 is the 0-based position of their opening
      // fence; the first two passes add no fences, so positions still match in fixedContents.
      1 -> {
        // The split uses the unmodified contents, so the recognizer sees the body with any
        // original tag still attached.
        val languageOfCodeBlockRecognized = LanguageRecognizer().recognize(codeBlock)?.displayName()?.lowercase()
        if (languageOfCodeBlockRecognized != null) {
          fixedContents = fixedContents.fixupNthBackticks(languageOfCodeBlockRecognized, index - 1)
        }
      }
    }
  }
  return fixedContents
}

/**
 * Returns the text of the first line whose range contains offset, or null when no line does.
 */
fun getLineOfOffset(file: PsiFile, offset: Int): String? = file.text.lines().withIndex().find { file.getRangeOfLine(it.index)?.contains(offset) ?: false }?.value

/**
 * Quotes a CSV cell and doubles inner quotes, so a"b becomes "a""b".
 */
fun fixEntry(entry: String) = "\"${entry.replace("\"", "\"\"")}\""

/**
 * Each header is followed by a comma, so the header line ends with a trailing comma.
 */
fun StringBuilder.addHeaders(headers: List<String>) {
  headers.forEach {
    append(fixEntry(it))
    append(",")
  }
}

fun StringBuilder.nextColumnCell(entry: String) {
  append(",")
  append(fixEntry(entry))
}

/**
 * A data row starts with nextRowCell, which begins a new line, and continues with nextColumnCell
 * for each further cell.
 */
fun StringBuilder.nextRowCell(entry: String) {
  append("\n")
  append(fixEntry(entry))
}

/**
 * trim drops the template's surrounding newlines; addTotals looks for the opening root tag written
 * here.
 */
fun StringBuilder.startReports() = append("""
<?xml version="1.0" encoding="UTF-8"?>
<hallucinationReports>
""".trim().toString())

fun StringBuilder.endReports() = append("""
</hallucinationReports>
""".trimEnd().toString())

/**
 * The totals are inserted right after the opening root tag, so this can run after all reports are
 * appended. Columns come from the keys of totalAnswers, and hallucinationCountsByType must hold
 * each of them or !! throws.
 */
fun StringBuilder.addTotals(summary: HallucinationTools.HallucinationsSummary) =
  insert(
    indexOf("<hallucinationReports>") + "<hallucinationReports>".length,
    """
  <totals>${
    summary.totalAnswers.keys.joinToString {
      """
    <column column="${it}">
      <totalAnswers>${summary.totalAnswers[it]}</totalAnswers>
      <totalHallucinations>${summary.totalHallucinations[it]}</totalHallucinations>
      <kotlinAnswers>${summary.kotlinAnswers[it]}</kotlinAnswers>
      <answersWithHallucinations>${summary.answersWithHallucinations[it]}</answersWithHallucinations>
      <composeAnswers>${summary.composeAnswers[it]}</composeAnswers>
      <composeAnswersWithHallucinations>${summary.composeAnswersWithHallucinations[it]}</composeAnswersWithHallucinations>
      <countsByType>
        ${
          summary.hallucinationCountsByType[it]!!.entries.joinToString(separator = "\n        ") {
            """<count type="${it.key.escapeForXml()}">${it.value}</count>"""
          }
        }
      </countsByType>
    </column>"""
    }
  }
  </totals>
    """.trimEnd().toString()
  )

/**
 * Escaping & first keeps the entities added later intact: "<" gives "&lt;", not "&amp;lt;".
 */
fun String.escapeForXml() =
  this
    .replace("&", "&amp;") // Must be the first one
    .replace("\"", "&quot;")
    .replace("'", "&apos;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")

/**
 * Unescaping '&amp;' last keeps "&amp;lt;" as "&lt;" instead of turning it into "<".
 */
fun String.unescapeXml() =
  this
    .replace("&quot;", "\"")
    .replace("&apos;", "'")
    .replace("&lt;", "<")
    .replace("&gt;", ">")
    .replace("&amp;", "&") // Must be the last one

/**
 * Each piece starts on a new line because only trailing whitespace is trimmed from the templates.
 */
fun StringBuilder.addHallucinations(row: Int, column: Int, hallucinations: List<HallucinationDetector.Hallucination>) {
  append(
    """
  <report row="$row" column="$column">
    <count>${hallucinations.size}</count>
    """.trimEnd().toString()
  )
  hallucinations.forEach {
    append(
      """
    <hallucination>
     <text>${it.text.escapeForXml()}</text>
     <type>${it.type.name.escapeForXml()}</type>
     <context>${it.context.escapeForXml()}</context>
    </hallucination>
      """.trimEnd().toString()
    )
  }
  append(
    """
  </report>
    """.trimEnd().toString()
  )
}

/**
 * jsoup's HTML parser puts the elements under body and decodes entities, so text() yields
 * unescaped, whitespace-normalized text. A non-integer row or column, or a hallucination without
 * exactly one text, type and context naming an enum constant, throws; a repeated row and column
 * keeps the last report.
 */
fun getHallucinationReports(xmlPath: String): Map<Pair<Int, Int>, List<HallucinationDetector.Hallucination>> {
  val doc = Jsoup.parse(File(xmlPath))
  return doc.body().getElementsByTag("report").associate { report ->
    val row = report.attr("row").toInt()
    val column = report.attr("column").toInt()
    val hallucinations = report.getElementsByTag("hallucination").map { card ->
      val type = HallucinationDetector.Companion.HallucinationType.values().single { it.name == card.getElementsByTag("type").single().text() }
      val text = card.getElementsByTag("text").single().text()
      val context = card.getElementsByTag("context").single().text()
      HallucinationDetector.Hallucination(type, text, context)
    }
    Pair(row, column) to hallucinations
  }
}

/**
 * The column entries are joined with the default ", " separator.
 */
fun formatSummaryForDialog(summary: HallucinationTools.HallucinationsSummary, xmlOutPath: String, csvOutPath: String?) =
  """
Wrote results to
${xmlOutPath}${
    if (csvOutPath != null) {
      "\nand\n${csvOutPath}"
    } else {""}
}

Total answers with hallucinations:${
    summary.answersWithHallucinations.entries.joinToString() {
      "\n  Column ${it.key}: ${it.value}\n    "
    }
  }
""".trimIndent()

// Adds the language to the n-th "```" match if it opens a code block (is followed by whitespace).
private fun String.fixupNthBackticks(language: String, n: Int): String {
  // Counts matches in order, so that only the 0-based n-th one is rewritten.
  var count = 0
  // DOT_MATCHES_ALL lets a match take the newline after a fence; a fence at the very end of the
  // string has no following character, so it is neither matched nor counted.
  return """```.""".toRegex(RegexOption.DOT_MATCHES_ALL).replace(this) { r ->
    when (count++) {
      // Only a fence followed by whitespace opens a block, and that whitespace character is
      // replaced by the tag and a newline.
      n -> when (r.value.contains("""\s+""".toRegex())) {
        true -> "```$language\n"
        else -> r.value
      }
      else -> r.value
    }
  }
}
