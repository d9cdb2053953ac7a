// Stand-in for the IntelliJ Platform's com.intellij.diff.tools.simple.SimpleDiffViewer: a two-sided diff of a request's
// documents, side by side, with their changed lines (a longest-common-subsequence line diff) marked; a change can be
// taken from one side into the other.
package com.intellij.diff.tools.simple

import com.intellij.diff.DiffContext
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.fragments.LineFragmentImpl
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.util.Side
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.awt.Color
import java.awt.Font
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.text.DefaultHighlighter

open class SimpleDiffViewer(protected val context: DiffContext, request: DiffRequest) : FrameDiffTool.DiffViewer {
  private val diffRequest = request as SimpleDiffRequest

  val project: Project? get() = context.project

  /** The two sides, left first. */
  val contents: List<DocumentContent> = diffRequest.contents

  /** The changes found by the last rediff, top to bottom. */
  var diffChanges: List<SimpleDiffChange> = emptyList()
    private set

  private val areas = List(2) { JTextArea().apply { isEditable = false; font = Font(Font.MONOSPACED, Font.PLAIN, 13) } }

  override val component: JComponent by lazy {
    JPanel(GridLayout(1, 2, 8, 0)).apply { areas.forEach { add(JScrollPane(it)) } }
  }

  override fun init() {
    onInit()
    performRediff(EmptyProgressIndicator()).run()
  }

  protected open fun onInit() {}

  /** The viewer's own toolbar actions (this host's viewer has none). */
  open fun createToolbarActions(): List<AnAction> = emptyList()

  /** Puts [change]'s lines of [sourceSide] in place of its lines on the other side. */
  open fun replaceChange(change: SimpleDiffChange, sourceSide: Side) = apply(change, sourceSide, replace = true)

  /** Puts [change]'s lines of [sourceSide] after its lines on the other side. */
  open fun appendChange(change: SimpleDiffChange, sourceSide: Side) = apply(change, sourceSide, replace = false)

  private fun apply(change: SimpleDiffChange, sourceSide: Side, replace: Boolean) {
    if (!change.isValid) return
    val f = change.fragment
    val source = lines(sourceSide.select(contents).document.text)
    val targetDocument = sourceSide.other().select(contents).document
    val target = lines(targetDocument.text).toMutableList()
    val (from, to) = if (sourceSide == Side.LEFT) f.startLine1 to f.endLine1 else f.startLine2 to f.endLine2
    val (start, end) = if (sourceSide == Side.LEFT) f.startLine2 to f.endLine2 else f.startLine1 to f.endLine1
    val taken = source.subList(from, to)
    if (replace) repeat(end - start) { target.removeAt(start) }
    target.addAll(if (replace) start else end, taken)
    targetDocument.setText(target.joinToString("\n"))
    change.isValid = false
    performRediff(EmptyProgressIndicator()).run()
  }

  /** Finds the changes between the two documents' lines; the returned step shows them. */
  protected fun performRediff(indicator: ProgressIndicator): Runnable {
    val left = lines(contents[0].document.text)
    val right = lines(contents[1].document.text)
    val changes = diff(left, right).map(::SimpleDiffChange)
    return Runnable {
      diffChanges = changes
      show(areas[0], left, changes.map { it.fragment.startLine1 until it.fragment.endLine1 }, Color(0xF2C4C4))
      show(areas[1], right, changes.map { it.fragment.startLine2 until it.fragment.endLine2 }, Color(0xC4E8C4))
    }
  }

  open fun performRediffInTests() = performRediff(EmptyProgressIndicator()).run()

  private fun show(area: JTextArea, lines: List<String>, marked: List<IntRange>, color: Color) {
    area.text = lines.joinToString("\n")
    val painter = DefaultHighlighter.DefaultHighlightPainter(color)
    for (range in marked) {
      if (range.isEmpty()) continue
      val start = lines.take(range.first).sumOf { it.length + 1 }
      val end = start + lines.subList(range.first, range.last + 1).sumOf { it.length + 1 } - 1
      area.highlighter.addHighlight(start, end, painter)
    }
  }

  private fun lines(text: String): List<String> = text.split("\n")

  /** The runs of lines that differ, from a longest common subsequence of [a] and [b]. */
  private fun diff(a: List<String>, b: List<String>): List<LineFragmentImpl> {
    val lcs = Array(a.size + 1) { IntArray(b.size + 1) }
    for (i in a.indices.reversed()) for (j in b.indices.reversed()) {
      lcs[i][j] = if (a[i] == b[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
    }
    val result = mutableListOf<LineFragmentImpl>()
    var i = 0
    var j = 0
    while (i < a.size || j < b.size) {
      if (i < a.size && j < b.size && a[i] == b[j]) { i++; j++; continue }
      val (si, sj) = i to j
      while ((i < a.size || j < b.size) && !(i < a.size && j < b.size && a[i] == b[j])) {
        if (j >= b.size || (i < a.size && lcs[i + 1][j] >= lcs[i][j + 1])) i++ else j++
      }
      result += LineFragmentImpl(si, i, sj, j)
    }
    return result
  }
}
