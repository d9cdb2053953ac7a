package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.parse.FileRange
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The steps the insertion processors share: their write commands, text insertion, documents in step with the PSI. */
object CodeInsertionUtils {
  /** Runs [action] as one undoable write command named and grouped by [parentAction], on the event thread. */
  suspend fun <T> writeAction(project: Project, parentAction: ChunkAction, action: () -> T): T =
    withContext(Dispatchers.EDT) {
      var result: T? = null
      WriteCommandAction.runWriteCommandAction(project, parentAction.text, parentAction.writeCommandGroupId, { result = action() })
      @Suppress("UNCHECKED_CAST")
      result as T
    }

  /** The document text each file's PSI was last in step with. */
  private val inStep = java.util.Collections.synchronizedMap(java.util.WeakHashMap<PsiFile, String>())

  /**
   * Brings [file]'s document and its PSI into step: this host edits a file's PSI as text apart from its document, so
   * PSI edits are written into the document (the part that differs); when the document was changed apart from the PSI
   * since they were last in step, the PSI takes the document's text instead. Then the document is committed; false
   * when the file has no document.
   */
  fun commitAndUnblockDocument(file: PsiFile): Boolean {
    val manager = PsiDocumentManager.getInstance(file.project)
    val document = manager.getDocument(file) ?: return false
    val old = document.text
    val new = file.text
    val base = inStep[file]
    if (old != new && base != null && old != base) {
      runCatching { file.replace(PsiFileFactory.getInstance(file.project).createFileFromText(file.language, old)) }
    } else if (old != new) {
      var prefix = 0
      val max = minOf(old.length, new.length)
      while (prefix < max && old[prefix] == new[prefix]) prefix++
      var suffix = 0
      while (suffix < max - prefix && old[old.length - 1 - suffix] == new[new.length - 1 - suffix]) suffix++
      document.replaceString(prefix, old.length - suffix, new.substring(prefix, new.length - suffix))
    }
    inStep[file] = document.text
    manager.commitDocument(document)
    return true
  }

  /** Waits until the project's indexes are ready. */
  fun completeIndexing(file: PsiFile) {
    DumbService.getInstance(file.project).waitForSmartMode()
  }

  fun <T : PsiElement> createSmartPointer(element: T): SmartPsiElementPointer<T> = SmartPointerManager.createPointer(element)

  @JvmName("createSmartPointerOf")
  fun <T : PsiElement> T.createSmartPointer(): SmartPsiElementPointer<T> = SmartPointerManager.createPointer(this)

  /**
   * The outermost elements of the file [file] points at that lie in [bounds] (e.g. pasted code), else the innermost
   * element that holds it (code in a body this host's PSI does not parse); null when there is none.
   */
  fun elementsToFix(file: SmartPsiElementPointer<out PsiFile>, bounds: RangeMarker): List<SmartPsiElementPointer<out PsiElement>>? {
    val psiFile = file.element?.takeIf { bounds.isValid } ?: return null
    val range = bounds.textRange
    val elements = elementsInRange(psiFile, range).ifEmpty {
      listOfNotNull(generateSequence(psiFile.findElementAt(range.startOffset)) { it.parent }.firstOrNull { it.textRange.contains(range) })
    }
    return elements.map { createSmartPointer(it) }.ifEmpty { null }
  }

  /** The element as the result of its insertion: the offset after it. */
  fun PsiElement.asInsertedElement(): InsertElementResult = InsertElementResult(textRange.endOffset, listOf(this))

  /** The code inserted in this range as the result of its insertion. */
  fun FileRange.asInsertedElements(): InsertElementResult = InsertElementResult(range.endOffset, elementsInRange(file, range))

  /** The outermost elements of [file] that lie inside [range]. */
  fun elementsInRange(file: PsiFile, range: TextRange): List<PsiElement> {
    val result = mutableListOf<PsiElement>()
    fun collect(element: PsiElement) {
      for (child in element.children) {
        if (range.contains(child.textRange)) result += child
        else if (child.textRange.startOffset < range.endOffset && range.startOffset < child.textRange.endOffset) collect(child)
      }
    }
    collect(file)
    return result
  }

  /** Inserts this text at [offset] of [file] (formatted by [formatter] if [reformat]); the range it then takes. */
  @JvmName("insertThisStringAtOffset")
  fun String.insertStringAtOffset(file: PsiFile, offset: Int, project: Project, formatter: CodeFormatter, reformat: Boolean = false): FileRange? =
    insertStringAtOffset(this, file, offset, project, formatter, reformat)

  /** The indentation for code starting at [at] on a line starting at [lineStart]: its own, else the previous line's. */
  private fun lineIndent(text: String, lineStart: Int, at: Int): String {
    val own = text.substring(lineStart, at)
    if (own.isNotEmpty()) return own
    val previous = text.substring(0, lineStart).trimEnd().substringAfterLast('\n')
    return previous.takeWhile { it == ' ' || it == '\t' } + if (previous.trimEnd().endsWith("{")) "    " else ""
  }

  /**
   * Inserts [text] at [offset] of [file], with a line break before it when the line already holds code before the
   * offset and after it when code follows, and brings the file's document in step; if [reformat], the inserted range is
   * then formatted. Code that starts a line is indented as the line before it (one step more after an opening brace).
   * Null when the file has no document.
   */
  fun insertStringAtOffset(text: String, file: PsiFile, offset: Int, project: Project, formatter: CodeFormatter, reformat: Boolean = false): FileRange? {
    val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return null
    commitAndUnblockDocument(file)
    val current = file.text
    val at = offset.coerceIn(0, current.length)
    val lineStart = current.lastIndexOf('\n', at - 1) + 1
    val lineEnd = current.indexOf('\n', at).let { if (it < 0) current.length else it }
    val before = if (current.substring(lineStart, at).isBlank()) "" else "\n"
    val after = if (current.substring(at, lineEnd).isBlank()) "" else "\n"
    val indent =
      if (before.isEmpty()) lineIndent(current, lineStart, at)
      else current.substring(lineStart).takeWhile { it == ' ' || it == '\t' } + if (current.substring(lineStart, at).trimEnd().endsWith("{")) "    " else ""
    val trimmed = text.trim('\n').trimIndent().lines().joinToString("\n") { if (it.isBlank()) "" else indent + it }
    val code = if (before.isEmpty()) trimmed.removePrefix(current.substring(lineStart, at)) else trimmed
    val newText = current.replaceRange(at, at, before + code + after)
    // This host's PSI is edited as text: the file takes the new text (a file that can't be edited, plain text, goes
    // through its document).
    val edited = runCatching { file.replace(PsiFileFactory.getInstance(project).createFileFromText(file.language, newText)) }.isSuccess
    if (edited) commitAndUnblockDocument(file) else document.insertString(at, before + code + after)
    val range = TextRange(at + before.length, at + before.length + code.length)
    return if (reformat) formatter.formatRange(FileRange(file, range)) else FileRange(file, range)
  }
}
