// Stand-in for the IDE's Logcat console: a device's log messages in a read-only editor, one line each, each message
// kept on its line's range marker (LOGCAT_MESSAGE_KEY). An error line (levels E, F, A) ends with the link text
// "Ask Gemini" while the AI plug-in says it is available; the registered Logcat filters (LogcatFilterBean) turn parts of
// each line into links, and a click on a link puts the caret there and opens it.
package com.android.tools.idea.logcat

import com.android.tools.idea.gemini.GeminiPluginApi
import com.android.tools.idea.logcat.message.LogcatMessage
import com.android.tools.idea.logcat.messages.LOGCAT_MESSAGE_KEY
import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.text.DefaultHighlighter

class LogcatConsole(private val project: Project) {
  val component = JPanel(BorderLayout())
  lateinit var editor: EditorEx
    private set
  /** Held here, as a document keeps its range markers only while they are in use. */
  private val markers = mutableListOf<RangeMarker>()
  private val links = mutableListOf<Filter.ResultItem>()

  /** Shows [messages] in place of the earlier ones. */
  fun show(messages: List<LogcatMessage>) {
    val askable = GeminiPluginApi.EP_NAME.extensionList.firstOrNull()?.isAvailable == true
    val lines = messages.map { m -> format(m) + if (askable && m.header.logLevel in ERROR_LEVELS) "  $ASK_GEMINI" else "" }
    val text = lines.joinToString("\n")
    val document = object : Document {
      override val text = text
      override val isWritable = false
      override fun setText(text: CharSequence) {}
    }
    editor = EditorFactory.getInstance().createEditor(document, project, EditorKind.CONSOLE) as EditorEx
    markers.clear()
    links.clear()
    val filters = LogcatFilterBean.EP_NAME.extensionList.map { it.create(editor) }
    var start = 0
    lines.forEachIndexed { i, line ->
      markers += document.createRangeMarker(start, start + line.length).apply { putUserData(LOGCAT_MESSAGE_KEY, messages[i]) }
      val end = start + line.length + 1
      filters.forEach { filter -> filter.applyFilter("$line\n", end)?.resultItems?.let(links::addAll) }
      start = end
    }
    val area = (editor.component as JScrollPane).viewport.view as JTextArea
    links.forEach { area.highlighter.addHighlight(it.highlightStartOffset, it.highlightEndOffset, LINK) }
    area.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        click(area.viewToModel2D(e.point))
      }
    })
    component.removeAll()
    component.add(editor.component, BorderLayout.CENTER)
    component.revalidate()
    component.repaint()
  }

  /** Opens the link at [offset] with the caret there; false when no link is there. */
  fun click(offset: Int): Boolean {
    val link = links.firstOrNull { offset >= it.highlightStartOffset && offset < it.highlightEndOffset } ?: return false
    editor.caretModel.moveToOffset(offset)
    link.hyperlinkInfo?.navigate(project)
    return true
  }

  private fun format(m: LogcatMessage) =
    "${TIME.format(m.header.timestamp)} ${m.header.pid}-${m.header.tid} ${m.header.tag} ${m.header.applicationId} ${m.header.logLevel} ${m.message}"

  companion object {
    const val ASK_GEMINI = "Ask Gemini"
    private val ERROR_LEVELS = setOf("E", "F", "A")
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault())
    private val LINK = DefaultHighlighter.DefaultHighlightPainter(Color(190, 215, 255))
  }
}
