// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.impl.EditorGutterComponentImpl: the editor's gutter,
// beside its text: line numbers when the settings show them, and the line markers of the file's elements: the run
// markers of the registered run line marker contributors (a click offers their actions for the element) and the
// markers of the registered line marker providers (a click goes to the related items). Markers are computed off the UI
// thread when the editor is made and each time it is shown, and after each change of its document.
package com.intellij.openapi.editor.impl

import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerProvider
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTextArea
import javax.swing.SwingUtilities

class EditorGutterComponentImpl(private val editor: Editor, private val area: JTextArea) : JComponent() {
  /** A marker on [line] (0-based). */
  private class Marker(
    val line: Int, val icon: Icon, val tooltip: String?,
    val actions: List<Pair<String, () -> Unit>> = emptyList(), val navigate: (MouseEvent) -> Unit = {},
  )

  @Volatile private var markers: List<Marker> = emptyList()
  private val numbers get() = editor.settings.isLineNumbersShown

  init {
    // Shown again (e.g. its tab selected after a sync), the editor's markers are computed again.
    addHierarchyListener { e ->
      if (e.changeFlags and java.awt.event.HierarchyEvent.SHOWING_CHANGED.toLong() != 0L && isShowing) refresh()
    }
    toolTipText = ""
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        // The run markers of a line offer all their actions in one menu; a related-items marker navigates.
        val onLine = markersAt(e)
        val actions = onLine.flatMap { it.actions }
        if (actions.isEmpty()) return onLine.firstOrNull()?.navigate?.invoke(e) ?: Unit
        JPopupMenu().apply { actions.forEach { (text, run) -> add(JMenuItem(text)).addActionListener { run() } } }.show(this@EditorGutterComponentImpl, e.x, e.y)
      }
    })
  }

  override fun getPreferredSize(): Dimension {
    val digits = if (numbers) area.lineCount.toString().length + 1 else 0
    return Dimension(digits * area.getFontMetrics(area.font).charWidth('0') + 20, area.preferredSize.height)
  }

  override fun paintComponent(g: Graphics) {
    val metrics = area.getFontMetrics(area.font)
    val top = area.insets.top
    if (numbers) {
      g.font = area.font
      g.color = foreground
      for (line in 0 until area.lineCount) g.drawString((line + 1).toString(), 2, top + line * metrics.height + metrics.ascent)
    }
    for (marker in markers) marker.icon.paintIcon(this, g, width - 18, top + marker.line * metrics.height + (metrics.height - 16) / 2)
  }

  override fun getToolTipText(event: MouseEvent): String? = markersAt(event).mapNotNull { it.tooltip }.joinToString("\n").ifEmpty { null }

  private fun markersAt(event: MouseEvent): List<Marker> {
    val line = (event.y - area.insets.top) / area.getFontMetrics(area.font).height
    return markers.filter { it.line == line && event.x >= width - 20 }
  }

  /** Computes the markers again, off the UI thread. */
  fun refresh() {
    val project = editor.project ?: return
    ApplicationManager.getApplication().executeOnPooledThread {
      val found = runCatching { runReadAction { compute(project) } }
        .onFailure { System.err.println("Line markers of ${editor.document} failed: $it") }.getOrDefault(emptyList())
      SwingUtilities.invokeLater {
        markers = found
        revalidate()
        repaint()
      }
    }
  }

  private fun compute(project: com.intellij.openapi.project.Project): List<Marker> {
    val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return emptyList()
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: return emptyList()
    val elements = generateSequence(listOf<PsiElement>(psiFile)) { level -> level.flatMap { it.children.toList() }.ifEmpty { null } }
      .flatten().toList()
    val document = editor.document
    fun lineOf(element: PsiElement) = document.getLineNumber(element.textOffset)
    val runMarkers = RunLineMarkerContributor.EP_NAME.extensionList.flatMap { contributor ->
      elements.mapNotNull { element ->
        val info = runCatching { contributor.getInfo(element) }.getOrNull() ?: return@mapNotNull null
        val context = DataContext { id ->
          when (id) {
            CommonDataKeys.PSI_ELEMENT.name -> element
            CommonDataKeys.PROJECT.name -> project
            else -> null
          }
        }
        Marker(lineOf(element), info.icon ?: return@mapNotNull null, runCatching { info.tooltipProvider?.invoke(element) }.getOrNull(), info.actions.map { action ->
          action.templatePresentation.text.orEmpty() to { action.actionPerformed(AnActionEvent.createFromDataContext("EditorGutter", null, context)) }
        })
      }
    }
    val relatedMarkers = RelatedItemLineMarkerProvider.EP_NAME.extensionList.flatMap { provider ->
      val result = mutableListOf<RelatedItemLineMarkerInfo<*>>()
      runCatching { provider.collectNavigationMarkers(elements.toMutableList(), result, false) }
        .onFailure { System.err.println("Line marker provider ${provider.javaClass.name} failed: $it") }
      result.map { info -> Marker(lineOf(info.element), info.icon, info.lineMarkerTooltip, navigate = { event -> info.navigate(event) }) }
    }
    return runMarkers + relatedMarkers
  }
}
