/*
 * Shows a block-replacement suggestion as a component inlay that stacks the original code rows
 * over the new code rows in a rounded, bordered panel, next to the chunk's folded range. Instances
 * come from the factory, which checks that the editor and the chunk share one document. doShow
 * first folds the chunk through the base class, then anchors the inlay on the neighbouring line
 * and registers it under this control with Disposer. Each row is a horizontal strip of snippet
 * labels held to the editor's line height, and an optional hint component is drawn beside the
 * diff.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.ComponentInlayAlignment
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.util.maximumWidth
import com.intellij.ui.util.minimumWidth
import com.intellij.ui.util.preferredWidth
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Dimension
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

@Suppress("UnstableApiUsage")
internal class BlockReplacementSuggestionControl private constructor(
    project: Project,
    editor: Editor,
    private val originalCodeDisplayRows: List<CodeDisplayRow>,
    private val newCodeDisplayRows: List<CodeDisplayRow>,
    anchoredDiffChunk: AnchoredDiffChunk,
    showTabToComplete: Boolean,
    private val hintComponentSupplier: () -> JComponent
) : EditorSuggestionControlBase(
    project,
    editor,
    listOf(anchoredDiffChunk.rangeMarker)
) {
    /**
     * Tracks the chunk's span as the document is edited; the same marker is the single range
     * handed to the base class.
     */
    private val rangeMarker = anchoredDiffChunk.rangeMarker
    private val viewModel = ViewModel(showTabToComplete = showTabToComplete)

    override val hintKind: HintKind
        get() = RenderedByControl

    override fun canShowWithoutMovingCode() = false

    override fun caretOffsetForMove(): Int {
        val document = rangeMarker.document
        val startOffset = rangeMarker.startOffset
        val startLine = document.getLineNumber(startOffset)
        return if (startLine > 0 && document.getLineStartOffset(startLine) == startOffset) {
            document.getLineEndOffset(startLine - 1)
        } else {
            startOffset
        }
    }

    /**
     * Marker offsets and the visible area are read under a read action, and the area tested leaves
     * out the sticky-line strip.
     */
    override fun isWithinEditorViewport() = runReadAction {
        contains(editor.visibleAreaWithoutStickyLines(), rangeMarker)
    }

    /**
     * A failed fold or a failed inlay disposes this control and returns false, so a half-shown
     * suggestion is never left behind.
     */
    override fun doShow(): Boolean {
        val foldedRanges = doFold()
        if (foldedRanges == null) {
            Disposer.dispose(this)
            return false
        }
        // The constructor hands the base class exactly one range marker, so any other count breaks
        // that setup.
        check(foldedRanges.size == 1) { "Should have exactly one AnchoredDiffChunk associated with BlockReplacementSuggestionControl!" }
        val foldedRange = foldedRanges.single()
        val document = editor.document
        val foldedRangeStartLine =
            document.getLineNumber(foldedRange.startOffset)
        val foldedRangeEndLine = document.getLineNumber(foldedRange.endOffset)
        val showAbove = foldedRangeStartLine == 0
        val line = if (showAbove)
            foldedRangeEndLine + 1
        else
            foldedRangeStartLine - 1

        // past the last line, anchor the inlay at the end of the previous line
        val offset =
            if (line < document.lineCount) document.getLineStartOffset(line) else document.getLineEndOffset(
                line - 1
            )
        // showWhenFolded keeps the inlay rendered even when its anchor offset lies in collapsed
        // text.
        val properties = InlayProperties().showAbove(showAbove).showWhenFolded(true)
        // STRETCH_TO_CONTENT_WIDTH lets the inlay span the editor content width; the trailing glue
        // in the component absorbs the extra space.
        val inlay = editor.addComponentInlay(
            offset,
            properties,
            createInlayComponent(
                editor,
                viewModel,
                originalCodeDisplayRows,
                newCodeDisplayRows,
                hintComponentSupplier
            ),
            ComponentInlayAlignment.STRETCH_TO_CONTENT_WIDTH
        )
        if (inlay == null) {
            Disposer.dispose(this)
            return false
        }

        // Making the inlay a Disposer child of this control removes it whenever the control is
        // disposed.
        Disposer.register(this, inlay)
        return true
    }

    private class ViewModel(
        val showTabToComplete: Boolean
    )

    /**
     * One displayed code line: its snippets appear as labels in order, left to right.
     */
    private class CodeRowComponent(
        private val editor: Editor,
        textAttributesKey: TextAttributesKey,
        snippets: List<CodeDisplaySnippet>
    ) : JPanel() {

        /**
         * Snippets with DiffStyle.None keep the editor's default background, while every other
         * style takes the background of the row's attributes key, so only the changed parts are
         * tinted.
         */
        private val snippetLabels: List<CodeSnippetLabel> = snippets.map { snippet ->
            CodeSnippetLabel(snippet, textAttributesKey, editor).also { label ->
                label.background = when (snippet.diffStyle) {
                    DiffStyle.None -> editor.colorsScheme.defaultBackground
                    else -> editor.colorsScheme.getAttributes(textAttributesKey).backgroundColor
                }
                add(label)
            }
        }

        init {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            alignmentX = Component.LEFT_ALIGNMENT
        }

        /**
         * The width is the sum of the label widths and the height is the editor line height. For
         * example, labels of 40 and 60 px give 100 × lineHeight, so each row lines up with a text
         * line.
         */
        override fun getPreferredSize(): Dimension = Dimension(
            snippetLabels.sumOf { it.preferredWidth },
            editor.lineHeight
        )

        override fun getMaximumSize(): Dimension = Dimension(
            snippetLabels.sumOf { it.maximumWidth },
            editor.lineHeight
        )

        override fun getMinimumSize(): Dimension = Dimension(
            snippetLabels.sumOf { it.minimumWidth },
            editor.lineHeight
        )
    }

    /**
     * Holds the hint at one editor line high. Its maximum size reuses the preferred width, so
     * BoxLayout never widens it.
     */
    private class TabHintContainerPanel(private val editor: Editor) : JPanel() {

        override fun getPreferredSize() = super.getPreferredSize()?.let { Dimension(it.width, editor.lineHeight) }

        override fun getMaximumSize() = super.getPreferredSize()?.let { Dimension(it.width, editor.lineHeight) }

        override fun getMinimumSize() = super.getMinimumSize()?.let { Dimension(it.width, editor.lineHeight) }

    }

    companion object {
        /**
         * Original rows are tinted with the DIFF_CONFLICT colours and new rows with the
         * DIFF_INSERTED colours.
         */
        private val oldTextAttributesKey: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT")
        private val newTextAttributesKey: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey("DIFF_INSERTED")

        internal fun create(
            originalCodeDisplayRows: List<CodeDisplayRow>,
            newCodeDisplayRows: List<CodeDisplayRow>,
            anchoredChunk: AnchoredDiffChunk,
            project: Project,
            editor: Editor,
            showTabToComplete: Boolean,
            hintComponentSupplier: () -> JComponent
        ): EditorSuggestionControl {
            // doShow turns fold offsets into line numbers using editor.document, so a different
            // document throws IllegalArgumentException here instead.
            require(editor.document == anchoredChunk.rangeMarker.document)
            return BlockReplacementSuggestionControl(
                project,
                editor,
                originalCodeDisplayRows,
                newCodeDisplayRows,
                anchoredChunk,
                showTabToComplete,
                hintComponentSupplier
            )
        }

        private fun createInlayComponent(
            editor: Editor,
            viewModel: ViewModel,
            originalCodeDisplayRows: List<CodeDisplayRow>,
            newCodeDisplayRows: List<CodeDisplayRow>,
            hintComponentSupplier: () -> JComponent,
        ) : JComponent {
            // A vertical stack of all original rows followed by all new rows. The rounded border
            // uses a 6 px arc and a 1 px line, both scaled by JBUI.
            val diffComponent = JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                isOpaque = false
                border = IdeBorderFactory.createRoundedBorder(JBUI.scale(6), JBUI.scale(1)).apply {
                    setColor(JBUI.CurrentTheme.Editor.BORDER_COLOR)
                }

                originalCodeDisplayRows.forEach { row ->
                    CodeRowComponent(editor, oldTextAttributesKey, row.snippets).let {
                        add(it)
                    }
                }

                newCodeDisplayRows.forEach { row ->
                    CodeRowComponent(editor, newTextAttributesKey, row.snippets).let {
                        add(it)
                    }
                }
            }

            return JPanel().apply {
                layout = BoxLayout(this, BoxLayout.X_AXIS)
                isOpaque = false
                alignmentY = JPanel.BOTTOM_ALIGNMENT

                add(diffComponent)
                if (viewModel.showTabToComplete) {
                    // The vertical glue pushes the hint container to the bottom, beside the last
                    // row of the diff.
                    val tabKeyPaddingComponent = JPanel().apply {
                        layout = BoxLayout(this, BoxLayout.Y_AXIS)
                        isOpaque = false

                        add(Box.createVerticalGlue())

                        val container = TabHintContainerPanel(editor).apply {
                            layout = BoxLayout(this, BoxLayout.X_AXIS)
                            isOpaque = false

                            add(hintComponentSupplier())
                            add(Box.createHorizontalGlue())
                        }
                        add(container)
                    }
                    add(tabKeyPaddingComponent)
                }

                // Trailing horizontal glue takes up the remaining width, keeping the diff and hint
                // packed to the left.
                add(Box.createHorizontalGlue())
            }
        }
    }
}
