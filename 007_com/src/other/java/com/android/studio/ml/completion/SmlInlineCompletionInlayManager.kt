/*
 * Shows a single hint inlay after the line end, naming the shortcut that inserts the inline
 * completion followed by "to complete". The application service keeps at most one inlay in an
 * atomic reference: show swaps in a new one and disposes the previous, while hide and dispose swap
 * in null. Each inlay registers a disposal callback that clears the reference only if it still
 * holds that inlay. When the insert action has no primary shortcut, show makes no inlay and only
 * removes the old one.
 */
package com.android.studio.ml.completion

import com.intellij.codeInsight.hints.InlayPresentationFactory
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.InsetPresentation
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.PresentationRenderer
import com.intellij.codeInsight.hints.presentation.ScaleAwarePresentationFactory
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsUtil
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.util.Disposer
import java.awt.Color
import java.util.concurrent.atomic.AtomicReference

/**
 * Handles creating, showing, and disposing of hints for showing the completions.
 */
@Service
internal class SmlInlineCompletionInlayManager : Disposable {

  companion object {
    private fun getInstance(): SmlInlineCompletionInlayManager = service()
    /**
     * A null offset falls back to the caret offset, so callers can omit it to place the hint at
     * the caret.
     */
    fun show(editor: Editor, offset: Int? = null) {
      getInstance().show(editor, offset ?: editor.caretModel.offset)
    }

    fun hide() {
      getInstance().hide()
    }
  }

  /** Inlay storage. Needed for disposing previous ones. */
  private val currentInlay = AtomicReference<Disposable>()

  /** Shows the inlay completion suggestion at the given editor offset. */
  fun show(editor: Editor, offset: Int) {
    setNewInlay(
      createInlay(editor, offset)?.apply {
        // compareAndSet makes sure that an old inlay being disposed after it was replaced does not
        // clear the newer inlay from the reference.
        Disposer.register(this) { currentInlay.compareAndSet(this, null) }
      }
    )
  }

  fun hide() {
    setNewInlay(null)
  }

  override fun dispose() {
    setNewInlay(null)
  }

  private fun setNewInlay(inlay: Disposable?) {
    // getAndSet swaps atomically, so each previous inlay is handed to exactly one caller for
    // disposal, even when calls run concurrently.
    val prev = currentInlay.getAndSet(inlay)
    prev?.let { Disposer.dispose(it) }
  }

  private fun createInlay(editor: Editor, offset: Int): Disposable? {
    // With no bound shortcut there is nothing to show, so this returns null and setNewInlay just
    // clears the current inlay.
    val shortcutText = getInsertShortcutText() ?: return null

    val tabTextBackgroundColor = EditorColorsUtil.getGlobalOrDefaultColor(Lookup.LOOKUP_COLOR)
    val tabTextBorderColor =
      DefaultLanguageHighlighterColors.INLAY_DEFAULT.defaultAttributes.foregroundColor

    val factory =
      ScaleAwarePresentationFactory(editor, PresentationFactory(editor))

    // The shortcut text sits in a box filled with the lookup colour, inside a border container;
    // "to complete" follows in transparent boxes, and the whole row is centred on the line.
    val inlayPresentation =
      verticallyCentered(
        factory.seq(
          withBorder(
            withRoundedCornerBox(factory.smallText(shortcutText), factory, tabTextBackgroundColor),
            factory,
            tabTextBorderColor
          ),
          withBorder(
            withRoundedCornerBox(factory.smallText("to complete"), factory),
            factory,
          )
        ),
        factory
      )

    val hintPosition = getOffsetForHint(editor)
    val inlayPresentationWithIndent =
      InsetPresentation(inlayPresentation, left = hintPosition.left, top = hintPosition.top)

    return editor.inlayModel.addAfterLineEndElement(
      offset,
      false,
      PresentationRenderer(inlayPresentationWithIndent)
    )
  }

  /**
   * The 1-pixel padding lets this container's background show as a ring around the inner box; with
   * no colour, alpha 0 paints nothing.
   */
  private fun withBorder(
    presentation: InlayPresentation,
    factory: InlayPresentationFactory,
    backgroundColor: Color? = null
  ) =
    factory.container(
      presentation = presentation,
      padding = InlayPresentationFactory.Padding(1, 1, 1, 1),
      roundedCorners = InlayPresentationFactory.RoundedCorners(8, 8),
      backgroundColor = backgroundColor,
      backgroundAlpha = if (backgroundColor == null) 0f else 1f
    )

  private fun withRoundedCornerBox(
    presentation: InlayPresentation,
    factory: InlayPresentationFactory,
    backgroundColor: Color? = null
  ): InlayPresentation {

    // Same rule as withBorder: a null colour gives alpha 0, so only a given colour is painted.
    return factory.container(
      presentation = presentation,
      padding = InlayPresentationFactory.Padding(3, 3, 2, 0),
      roundedCorners = InlayPresentationFactory.RoundedCorners(8, 8),
      backgroundColor = backgroundColor,
      backgroundAlpha = if (backgroundColor == null) 0f else 1f
    )
  }

  private fun verticallyCentered(
    presentation: InlayPresentation,
    factory: ScaleAwarePresentationFactory
  ): InlayPresentation {
    return factory.lineCentered(presentation)
  }

  private fun getInsertShortcutText(): String? {
    val shortcutKeystroke =
      KeymapUtil.getPrimaryShortcut("InsertInlineCompletionAction") ?: return null
    return KeymapUtil.getShortcutText(shortcutKeystroke)
  }
}
