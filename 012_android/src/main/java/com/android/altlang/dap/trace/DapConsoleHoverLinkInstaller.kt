/*
 * Adds a delayed, clickable link icon to a console's editor. install finds the editor behind the
 * console, and attachHoverListener wires editor mouse listeners that record the hovered line and
 * where the icon should sit, then restart a one-shot Swing timer. When the timer fires, it trims
 * that line's text, asks the model for a matching entry, and shows or hides the icon label; a
 * click passes the stored entry to the callback. All hover state lives in local variables captured
 * by these closures and is reset by hide(). Disposing the parent marks the session disposed, hides
 * the icon and detaches the label and hierarchy listener.
 */
package com.android.altlang.dap.trace

import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.ui.ConsoleView
import com.intellij.ide.DataManager
import com.intellij.ide.setToolTipText
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import java.awt.BasicStroke
import java.awt.Component
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.Timer

/**
 * Shows a link icon next to hovered console lines that match a recorded DAP trace entry.
 *
 * Clicking the icon passes the matching trace entry to the navigation callback.
 */
internal object DapConsoleHoverLinkInstaller {
    fun install(
        console: ConsoleView,
        model: DapTraceModel,
        parentDisposable: Disposable = console,
        onNavigate: (DapTraceEntry) -> Unit,
    ) {
        // If no editor can be found, install returns without attaching anything.
        val editor = findEditor(console) ?: return
        attachHoverListener(editor, model, parentDisposable, onNavigate)
    }

    private fun findEditor(console: ConsoleView): Editor? {
        // Language consoles expose their output editor as historyViewer, so it is used directly;
        // other consoles are asked through their data context, and runCatching turns any exception
        // from that lookup into null.
        if (console is LanguageConsoleView) {
            return console.historyViewer
        }
        val component = console.component
        return runCatching {
                val context = DataManager.getInstance().getDataContext(component)
                CommonDataKeys.EDITOR.getData(context)
            }
            .getOrNull()
    }

    /**
     * Shows a link icon after the hovered console line when the model has an entry for its
     * trimmed text. The icon appears after a short delay and is hidden when the mouse leaves.
     */
    internal fun attachHoverListener(
        editor: Editor,
        model: DapTraceModel,
        parentDisposable: Disposable,
        onNavigate: (DapTraceEntry) -> Unit,
    ): HoverSession? {
        // Returns null before touching the component, so nothing is attached to an editor or
        // parent that is already gone.
        if (editor.isDisposed || Disposer.isDisposed(parentDisposable)) {
            return null
        }

        val contentComponent = editor.contentComponent
        // State shared by the closures below; -1 means no line is pending or hovered.
        var isDisposed = false
        var currentEntry: DapTraceEntry? = null
        var pendingBounds: Rectangle? = null
        var pendingLine = -1
        var lastHoveredLine = -1

        val normalIcon = LinkIcon(hovered = false)
        val hoveredIcon = LinkIcon(hovered = true)
        val linkButton =
            JBLabel(normalIcon).apply {
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                setToolTipText(HtmlChunk.text("Show this message in the DAP tab"))
                isOpaque = false
                isVisible = false

                addMouseListener(
                    object : MouseAdapter() {
                        override fun mouseClicked(e: MouseEvent) {
                            // currentEntry is set only when the timer shows the icon and is
                            // cleared by hide, so a click after hide does nothing.
                            currentEntry?.let(onNavigate)
                        }

                        override fun mouseEntered(e: MouseEvent) {
                            icon = hoveredIcon
                            repaint()
                        }

                        override fun mouseExited(e: MouseEvent) {
                            icon = normalIcon
                            repaint()
                        }
                    }
                )
            }
        // The label is a child of the content component, so its bounds use the same coordinates as
        // the editor's mouse points.
        contentComponent.add(linkButton)

        val hoverTimer =
            Timer(HOVER_DELAY_MS) {
                    // Fires once, HOVER_DELAY_MS after the latest restart.
                    if (isDisposed || editor.isDisposed) return@Timer

                    val line = pendingLine
                    val bounds = pendingBounds ?: return@Timer
                    // The line is checked again because the document can shrink between the motion
                    // event and the timer firing.
                    if (line < 0 || line !in 0 until editor.document.lineCount) return@Timer

                    val document = editor.document
                    val lineEnd = document.getLineEndOffset(line)
                    val lineText =
                        document
                            .getText(TextRange(document.getLineStartOffset(line), lineEnd))
                            .trim()
                    // Blank lines skip the model lookup and count as having no entry.
                    val eligibleEntry = if (lineText.isEmpty()) null else model.findEntryForConsoleLine(lineText)

                    if (eligibleEntry == null) {
                        linkButton.isVisible = false
                    } else {
                        currentEntry = eligibleEntry
                        linkButton.bounds = bounds
                        linkButton.isVisible = true
                        contentComponent.repaint()
                    }
                }
                .apply { isRepeats = false }

        // Resetting lastHoveredLine to -1 makes the next motion event recompute the icon, even
        // over the same line.
        fun hide() {
            hoverTimer.stop()
            linkButton.isVisible = false
            lastHoveredLine = -1
            pendingLine = -1
            pendingBounds = null
            currentEntry = null
        }

        val hierarchyListener =
            HierarchyListener { event ->
                if (event.changeFlags and HierarchyEvent.DISPLAYABILITY_CHANGED.toLong() != 0L) {
                    if (!contentComponent.isDisplayable) {
                        hide()
                    }
                }
            }
        contentComponent.addHierarchyListener(hierarchyListener)

        editor.addEditorMouseMotionListener(
            object : EditorMouseMotionListener {
                override fun mouseMoved(e: EditorMouseEvent) {
                    if (isDisposed || editor.isDisposed) {
                        hide()
                        return
                    }

                    val point = e.mouseEvent.point
                    // Motion over the visible icon is ignored, so the icon stays put while the
                    // pointer moves onto it.
                    if (linkButton.isVisible && linkButton.bounds.contains(point)) return

                    // The pointer's pixel position is mapped to a visual position and then to a
                    // logical document line.
                    val line = editor.visualToLogicalPosition(editor.xyToVisualPosition(point)).line
                    if (line !in 0 until editor.document.lineCount) {
                        hide()
                        return
                    }

                    // Staying on the same line leaves the pending timer and any shown icon alone.
                    if (line == lastHoveredLine) return
                    lastHoveredLine = line

                    val lineEnd = editor.document.getLineEndOffset(line)
                    val lineStart = editor.logicalPositionToXY(LogicalPosition(line, 0))
                    val endLocation = editor.visualPositionToXY(editor.offsetToVisualPosition(lineEnd))
                    val visibleArea = editor.scrollingModel.visibleArea
                    // Example: the line ends at x=300, so 300+6=306; with a visible area at x=0
                    // and width 250 the cap is 250-14-4=232, so x=232; the floor is the line start
                    // plus 4, so the icon never sits left of the text start.
                    val x =
                        (endLocation.x + ICON_GAP)
                            .coerceAtMost(visibleArea.x + visibleArea.width - ICON_SIZE - ICON_MARGIN)
                            .coerceAtLeast(lineStart.x + ICON_MARGIN)
                    // Centers the icon vertically in the line; with a line height of 18, it sits 2
                    // pixels below the line top.
                    val y = lineStart.y + (editor.lineHeight - ICON_SIZE) / 2

                    pendingLine = line
                    pendingBounds = Rectangle(x, y, ICON_SIZE, ICON_SIZE)
                    // The old icon is hidden, and the restart resets the delay, so the icon only
                    // appears after the pointer rests on one line for HOVER_DELAY_MS.
                    linkButton.isVisible = false
                    hoverTimer.restart()
                }
            },
            parentDisposable,
        )

        editor.addEditorMouseListener(
            object : EditorMouseListener {
                override fun mouseExited(e: EditorMouseEvent) {
                    // An exit whose point lies inside the icon bounds is ignored, so moving onto
                    // the icon does not hide it.
                    if (!linkButton.bounds.contains(e.mouseEvent.point)) {
                        hide()
                    }
                }
            },
            parentDisposable,
        )

        // The mouse listeners are registered with parentDisposable; this block covers the timer,
        // the label and the hierarchy listener, which are not.
        Disposer.register(parentDisposable) {
            isDisposed = true
            hide()
            contentComponent.removeHierarchyListener(hierarchyListener)
            contentComponent.remove(linkButton)
        }

        // Returns the label and timer so callers in the module can reach the session's components.
        return HoverSession(linkButton, hoverTimer)
    }

    internal class HoverSession(val linkButton: JBLabel, val hoverTimer: Timer)

    /** Draws a simple themed link mark. */
    private class LinkIcon(private val hovered: Boolean) : Icon {
        override fun getIconWidth(): Int {
            return ICON_SIZE
        }

        override fun getIconHeight(): Int {
            return ICON_SIZE
        }

        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            // Paints on a copy of the graphics so the hint, color and stroke changes do not leak
            // to the caller; the copy is disposed in finally.
            val graphics = g.create() as? Graphics2D ?: return
            try {
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                graphics.color = if (hovered) HOVERED_COLOR else NORMAL_COLOR
                graphics.stroke =
                    BasicStroke(
                        STROKE_WIDTH,
                        BasicStroke.CAP_ROUND,
                        BasicStroke.JOIN_ROUND,
                    )
                // Two small rounded rectangles, offset diagonally and joined by a diagonal line,
                // form a chain-link mark inside the 14-pixel box.
                graphics.drawRoundRect(x + 5, y + 2, 6, 4, 2, 2)
                graphics.drawRoundRect(x + 2, y + 7, 6, 4, 2, 2)
                graphics.drawLine(x + 5, y + 8, x + 8, y + 5)
            } finally {
                graphics.dispose()
            }
        }

        private companion object {
            const val STROKE_WIDTH = 1.3f

            /**
             * Each JBColor takes a light-theme value first and a dark-theme value second.
             */
            val NORMAL_COLOR = JBColor(0x808080, 0x8A8A8A)
            val HOVERED_COLOR = JBColor(0x222222, 0xDFDFDF)
        }
    }

    /**
     * Delay in milliseconds between the last line change and the icon appearing.
     */
    private const val HOVER_DELAY_MS = 100
    /**
     * Width and height of the icon and label in pixels; also used to clamp and center the icon
     * position.
     */
    private const val ICON_SIZE = 14
    private const val ICON_GAP = 6
    private const val ICON_MARGIN = 4
}
