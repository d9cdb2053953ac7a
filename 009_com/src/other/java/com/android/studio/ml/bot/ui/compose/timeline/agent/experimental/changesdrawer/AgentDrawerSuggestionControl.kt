/*
 * Shows one in-editor change from the changes drawer: a highlighter marks the inserted range, a
 * block inlay shows the removed rows above it, and a floating toolbar balloon offers keep, revert
 * and navigation between changes. show() builds the highlighter and inlay and wires visible-area,
 * editor-selection, mouse-motion and caret listeners, all registered against this control so that
 * disposing it removes everything. Those listeners, and the session's active-control flow set up
 * in setSession, all lead to updateToolbarVisibility, which creates or disposes the balloon. The
 * keep and revert buttons call accept or reject, which notify listeners at most once.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.suggestion.controls.CodeFolder
import com.android.studio.ml.suggestion.controls.CodeSnippetLabel
import com.android.studio.ml.suggestion.controls.visibleAreaWithoutStickyLines
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diff.DiffColors
import com.intellij.openapi.editor.ComponentInlayAlignment
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.util.TextRange
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBLabel
import com.intellij.util.EventDispatcher
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.PositionTracker
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.EventListener
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.plaf.basic.BasicButtonUI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

/** Manages the overlay shown when displaying a change in-editor from the AI Changes Drawer. */
internal class AgentDrawerSuggestionControl(
  private val project: Project,
  private val editor: Editor,
  val insertedRangeMarker: RangeMarker,
  private val removedCodeRows: List<CodeDisplayRow>,
) : Disposable.Default {
  /**
   * Non-null exactly while the toolbar is shown; only updateToolbarVisibility creates and disposes
   * it.
   */
  private var toolbarBalloon: Balloon? = null

  @VisibleForTesting internal val toolbarNavigationPanel = AgentDrawerSuggestionControl.NavigationPanel(this)

  /**
   * True while the mouse is over the inserted text, over the removed-lines inlay or, once already
   * over the change, over the line before it; this is one of the two conditions that show the
   * toolbar.
   */
  private var mouseOverTarget = false

  /**
   * Set from the session's active-control flow; true only when the session's active control is
   * this instance.
   */
  @VisibleForTesting internal var isActive = false

  private var session: AgentDrawerEditorSuggestionControlSession? = null

  /**
   * Guards accept and reject so that whichever runs first wins and listeners hear exactly one
   * outcome; later calls do nothing.
   */
  private val resolved = AtomicBoolean()

  private val listeners = EventDispatcher.create(AgentDrawerSuggestionControl.Listener::class.java)

  /**
   * Collects the session's active-control flow on the EDT in a scope tied to this control, so
   * collection stops when the control is disposed. Each emission refreshes isActive and the
   * toolbar, which is how selecting another change hides this toolbar.
   */
  fun setSession(session: AgentDrawerEditorSuggestionControlSession) {
    this.session = session
    toolbarNavigationPanel.attachToSession(session)
    createCoroutineScope(this).launch(Dispatchers.EDT) {
      session.activeControl.collect { activeControl ->
        isActive = activeControl == this@AgentDrawerSuggestionControl
        updateToolbarVisibility()
      }
    }
  }

  /** Adds a listener that is fired when the suggestion is accepted or rejected. */
  fun addListener(listener: AgentDrawerSuggestionControl.Listener, parentDisposable: Disposable? = null) {
    // With a parent disposable the listener is dropped when that parent is disposed; without one
    // it stays for the life of the dispatcher.
    if (parentDisposable == null) listeners.addListener(listener)
    else listeners.addListener(listener, parentDisposable)
  }

  @VisibleForTesting
  internal fun accept() {
    // compareAndSet lets only the first of accept or reject fire, even if both calls race.
    if (resolved.compareAndSet(false, true)) {
      listeners.getMulticaster().onAccept()
    }
  }

  @VisibleForTesting
  internal fun reject() {
    if (resolved.compareAndSet(false, true)) {
      listeners.getMulticaster().onReject()
    }
  }

  /**
   * Reports whether the inserted range overlaps the visible area vertically. Example: visible area
   * y 100 and height 400; a range running from y 480 to y 560 counts, because 560 >= 100 and 480
   * <= 500.
   */
  @RequiresEdt
  private fun isVisible(): Boolean = runReadAction {
    val visibleArea: Rectangle =
      visibleAreaWithoutStickyLines(editor)
    val endPoint: Point = editor.offsetToXY(insertedRangeMarker.endOffset)
    val startPoint: Point = editor.offsetToXY(insertedRangeMarker.startOffset)

    return@runReadAction endPoint.y >= visibleArea.y && startPoint.y <= (visibleArea.y + visibleArea.height)
  }

  /**
   * Scrolls only when no part of the change is on screen, and then centres its first line; the
   * navigation buttons call this before activating another control.
   */
  private fun scrollIntoView() {
    if (isVisible()) return

    editor.scrollingModel.scrollTo(editor.offsetToLogicalPosition(insertedRangeMarker.startOffset), ScrollType.CENTER)
  }

  /**
   * Installs the change in the editor. Returns false if the removed-lines inlay cannot be added,
   * and in that case this control, including its highlighter, is already disposed.
   */
  fun show(): Boolean {
    val insertedTextRange: TextRange =
      insertedRangeMarker.textRange
    // Expands any fold over the inserted text so that the highlighter and the inlay sit on visible
    // lines.
    CodeFolder.ensureExpanded(editor, insertedTextRange)

    val document: Document = editor.document
    val insertedLineStart: Int = document.getLineNumber(insertedTextRange.startOffset)

    val highlighter = InsertedLineHighlighter(editor, insertedRangeMarker)
    Disposer.register(this, highlighter)

    val removedLineInlayComponent: JComponent? = createRemovedLineInlayComponent()
    if (removedLineInlayComponent != null) {
      val showAbove = insertedLineStart == 0
      // If showing the inlay above the line, the offset needs to be on the current line. let it be
      // `currentLine`.
      // If showing the inlay below the line, the offset needs to be after the newline on `currentLine - 1`.
      // -1 to get the currentLine.
      val lineNumberForInlays = (insertedLineStart - 1).coerceAtLeast(0)
      // getLineStartOffset() returns the character offset including the newline.
      // Therefore, if showing the inlay/component below the currentLine it will be placed after the newline on the
      // previous line, as the inlay shows after the offset specified.
      val offsetForInlays = document.getLineStartOffset(lineNumberForInlays)
      val properties = InlayProperties().showAbove(showAbove)
      val inlay =
        editor.addComponentInlay(offsetForInlays, properties, removedLineInlayComponent, ComponentInlayAlignment.STRETCH_TO_CONTENT_WIDTH) ?: run {
          Disposer.dispose(this)
          return false
        }

      Disposer.register(this, inlay)
    }

    // Scrolling, switching the selected editor, mouse movement and caret moves can all change
    // whether the toolbar should show, so each one re-runs updateToolbarVisibility; the direct
    // call below sets the initial state.
    editor.scrollingModel.addVisibleAreaListener({ updateToolbarVisibility() }, this)
    project.messageBus
      .connect(this).subscribe(
        FileEditorManagerListener.FILE_EDITOR_MANAGER,
        object : FileEditorManagerListener {
          override fun selectionChanged(event: FileEditorManagerEvent) {
            updateToolbarVisibility()
          }
        },
      )

    editor.addEditorMouseMotionListener(MouseMotionListener(removedLineInlayComponent), this)
    updateToolbarVisibility()
    editor.caretModel.addCaretListener(
      object : CaretListener {
        override fun caretPositionChanged(event: CaretEvent) {
          // Activate this suggestion when the caret moves into the inserted text.
          if (insertedRangeMarker.textRange.containsOffset(editor.logicalPositionToOffset(event.newPosition))) {
            session?.setActiveControl(this@AgentDrawerSuggestionControl, false)
          }
        }
      },
      this,
    )

    return true
  }

  /**
   * Builds a vertical stack with one row per removed CodeDisplayRow. Each row holds snippet labels
   * in the deleted-diff colours, followed by glue that fills the remaining width. Returns null
   * when nothing was removed, and show then adds no inlay.
   */
  private fun createRemovedLineInlayComponent(): JComponent? {
    if (removedCodeRows.isEmpty()) return null

    // The background comes from the editor's colour scheme for the deleted-diff key, so it follows
    // the current scheme.
    val backgroundColor = editor.getColorsScheme().getAttributes(oldTextAttributesKey).backgroundColor
    val inlayComponent =
      JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = backgroundColor
      }

    removedCodeRows.forEach { row ->
      inlayComponent.add(
        AgentDrawerSuggestionControl.JPanelWithEditorLineHeight(editor).apply {
          layout = BoxLayout(this, BoxLayout.X_AXIS)
          background = backgroundColor
          row.snippets.forEach { snippet -> add(CodeSnippetLabel(snippet, oldTextAttributesKey, editor)) }
          add(Box.createHorizontalGlue())
        }
      )
    }

    // Clicking the removed lines makes this change the session's active control.
    inlayComponent.addMouseListener(
      object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent?) {
          session?.setActiveControl(this@AgentDrawerSuggestionControl, true)
        }
      }
    )

    return inlayComponent
  }

  /**
   * Keeps at most one balloon: it creates one when the toolbar should show and none exists, and
   * disposes and clears it when the toolbar should hide. Repeated calls in the same state do
   * nothing.
   */
  private fun updateToolbarVisibility() {
    val visible = shouldShowToolbar()

    if (visible && toolbarBalloon == null) {
      toolbarBalloon = createAndShowToolbarBalloon()
    } else if (!visible && toolbarBalloon != null) {
      Disposer.dispose(toolbarBalloon!!)
      toolbarBalloon = null
    }
  }

  /**
   * The toolbar shows only when the change is hovered or active, when this editor is the selected
   * text editor, and when the line before the change lies fully inside the visible area, since the
   * toolbar is anchored there.
   */
  private fun shouldShowToolbar(): Boolean {
    if (!mouseOverTarget && !isActive) return false
    if (FileEditorManager.getInstance(project).getSelectedTextEditor() != editor) return false

    val visibleArea: Rectangle =
      visibleAreaWithoutStickyLines(editor)

    val previousLine =
      editor.offsetToXY(
        (insertedRangeMarker.startOffset - 1).coerceAtLeast(0)
      )
    return previousLine.y >= visibleArea.y && previousLine.y + editor.lineHeight <= visibleArea.y + visibleArea.height
  }

  /**
   * The balloon ignores outside clicks, keys, frame resizes and actions, so only
   * updateToolbarVisibility or disposal closes it. If this control is already disposed,
   * tryRegister fails, the balloon is discarded and null is returned, which leaves toolbarBalloon
   * null so a later update tries again.
   */
  private fun createAndShowToolbarBalloon(): Balloon? {
    val toolbarComponent = createToolbarComponent()

    val balloon =
      JBPopupFactory.getInstance()
        .createBalloonBuilder(toolbarComponent)
        .setHideOnKeyOutside(false)
        .setHideOnClickOutside(false)
        .setHideOnFrameResize(false)
        .setHideOnAction(false)
        .setAnimationCycle(0)
        .setShowCallout(false)
        .setBorderInsets(JBUI.emptyInsets())
        .setShadow(false)
        .createBalloon()

    if (Disposer.tryRegister(this, balloon)) {
      balloon.show(ToolbarPositionTracker(toolbarComponent), Balloon.Position.below)
      return balloon
    }

    Disposer.dispose(balloon)
    return null
  }

  private fun createToolbarComponent(): JComponent {
    val branding = DefaultBrandingProviderFactory.forFirstParty()

    return JPanel().apply {
      layout = BoxLayout(this, BoxLayout.X_AXIS)

      // Navigation label and buttons
      add(toolbarNavigationPanel)
      // Keep resolves the change through accept and Revert through reject; neither button edits
      // the document here, they only notify listeners.
      add(AgentDrawerSuggestionControl.ToolbarButton(branding.diffInEditorKeep, AllIcons.General.GreenCheckmark, editor, keepButtonTextAttributesKey) { accept() })

      add(AgentDrawerSuggestionControl.ToolbarButton(branding.diffInEditorRevert, AllIcons.Actions.Rollback, editor, revertButtonTextAttributesKey) { reject() })
    }
  }

  /**
   * Positions the balloon relative to the editor content. Horizontally its centre sits at the
   * viewport's right edge; vertically it is centred on the boundary just below the line before the
   * change. An invalid or out-of-range marker falls back to the content origin.
   */
  private fun calculateToolbarTopLeft(content: JComponent): RelativePoint {
    val document = editor.document
    val insertedStart = insertedRangeMarker.startOffset

    if (!insertedRangeMarker.isValid || insertedStart < 0 || insertedStart >= document.textLength)
      return RelativePoint(editor.contentComponent, Point(0, 0))

    val firstStartLine = document.getLineNumber(insertedStart)
    val topLeftOfDiff: Point =
      if (firstStartLine > 0) document.getLineStartOffset(firstStartLine - 1).let { diffBoundOffset -> editor.offsetToXY(diffBoundOffset).let { diffBoundPoint ->
        Point(diffBoundPoint.x, diffBoundPoint.y + editor.lineHeight) } }
      else Point(0, 0)

    val horizontalScrollOffset: Int =
      (editor as EditorEx).scrollPane.horizontalScrollBar.value

    val viewportWidthWithoutScroll = viewportWidthWithoutScroll(editor)

    // The scroll offset cancels out. With viewport 800, scroll 100 and width 121, the result is
    // 100 + 700 - 61 = 739, i.e. the viewport width minus half the toolbar width rounded up. With
    // content height 24 and boundary y 220, toolbarY is 208.
    val toolbarX = horizontalScrollOffset + viewportWidthWithoutScroll - ((content.width + 1) / 2)
    val toolbarY = topLeftOfDiff.y - (content.height / 2)

    val displayPoint = Point(toolbarX, toolbarY)

    return RelativePoint(editor.contentComponent, displayPoint)
  }

  /**
   * Fixes each removed-code row at exactly one editor line height while its width follows its
   * content, so the inlay rows match the height of real lines.
   */
  private class JPanelWithEditorLineHeight(private val editor: Editor) : JPanel() {
    override fun getPreferredSize(): Dimension? {
      return super.getPreferredSize()?.let { Dimension(it.width, editor.lineHeight) }
    }

    override fun getMaximumSize(): Dimension? {
      return super.getMaximumSize()?.let { Dimension(it.width, editor.lineHeight) }
    }

    override fun getMinimumSize(): Dimension? {
      return super.getMinimumSize()?.let { Dimension(it.width, editor.lineHeight) }
    }
  }

  /**
   * Both callbacks default to no-ops, so an implementer overrides only the outcome it needs.
   */
  interface Listener : EventListener {
    fun onAccept() {}

    fun onReject() {}
  }

  private inner class MouseMotionListener(private val inlayComponent: JComponent?) : EditorMouseMotionListener {
    /**
     * Refreshes the toolbar only when the hover state flips, not on every mouse move.
     */
    override fun mouseMoved(e: EditorMouseEvent) {
      val newOverTarget = isMouseOverTargetRegion(e)
      if (mouseOverTarget != newOverTarget) {
        mouseOverTarget = newOverTarget
        updateToolbarVisibility()
      }
    }

    /**
     * Direct hits are the inserted text, with its end offset excluded, or the inlay under the
     * pointer. The line before the change counts only while already hovering, so moving up from
     * the change onto that line keeps the toolbar, but entering that line from elsewhere does not
     * show it.
     */
    private fun isMouseOverTargetRegion(e: EditorMouseEvent): Boolean {
      val offset = e.offset
      val mouseOffsetInsideSuggestedText: Boolean = insertedRangeMarker.textRange.contains(offset)
      val mouseInsideBlockInlay: Boolean = inlayComponent?.mousePosition != null

      if (mouseOffsetInsideSuggestedText || mouseInsideBlockInlay) {
        return true
      }

      // The behaviour for the previous line is a special case, as it includes the block inlay and
      // the line prior.
      // If the mouse is hovering anywhere on that line, the toolbar should be visible.

      // If the mouse is not yet over the target, then it is not near the target.
      if (!mouseOverTarget) return false

      // If the offset is on a later line then it is not over the target.
      if (offset >= insertedRangeMarker.endOffset) return false

      val document = editor.document
      val insertedBlockFirstLine = document.getLineNumber(insertedRangeMarker.startOffset)
      val priorLine = (insertedBlockFirstLine - 1).coerceAtLeast(0)
      return offset >= document.getLineStartOffset(priorLine)
    }
  }

  /**
   * Shows an "n of m" label with previous and next buttons for the session's ordered controls. It
   * stays hidden until a list arrives that contains this control and has at least two entries.
   */
  @VisibleForTesting
  internal class NavigationPanel(private val control: AgentDrawerSuggestionControl) : JPanel() {
    private var previousControl: AgentDrawerSuggestionControl? = null
    private var nextControl: AgentDrawerSuggestionControl? = null
    private var session: AgentDrawerEditorSuggestionControlSession? = null

    @VisibleForTesting val label = JBLabel()

    @VisibleForTesting
    val prevButton: JButton =
      ToolbarButton(null, AllIcons.Actions.PreviousOccurence, control.editor, null) {
        // The buttons act only when a neighbour exists. They scroll that neighbour into view if it
        // is entirely off screen and make it active, which moves the toolbar to it.
        previousControl?.let { control ->
          control.scrollIntoView()
          session?.setActiveControl(control, true)
        }
      }

    @VisibleForTesting
    val nextButton: JButton =
      ToolbarButton(null, AllIcons.Actions.NextOccurence, control.editor, null) {
        nextControl?.let { control ->
          control.scrollIntoView()
          session?.setActiveControl(control, true)
        }
      }

    init {
      layout = BoxLayout(this, BoxLayout.X_AXIS)
      isVisible = false
      add(prevButton)
      add(label)
      add(nextButton)
    }

    /**
     * Example: three controls with this one at index 0 give label arguments 1 and 3; previous is
     * null, so its button is disabled, and next is the control at index 1.
     */
    private fun update(controls: List<AgentDrawerSuggestionControl>) {
      val myIndex = controls.indexOf(control)
      if (myIndex == -1 || controls.size < 2) {
        this.isVisible = false
        return
      }

      label.text = SmlBundle.message("sml.studiobot.timeline.changesDrawer.inEditor.changeNavigation", myIndex + 1, controls.size)

      previousControl = controls.getOrNull(myIndex - 1)
      prevButton.isEnabled = previousControl != null

      nextControl = controls.getOrNull(myIndex + 1)
      nextButton.isEnabled = nextControl != null

      this.isVisible = true
    }

    /**
     * Collects the session's control list on the EDT in the owning control's scope, so updates
     * stop when that control is disposed.
     */
    fun attachToSession(session: AgentDrawerEditorSuggestionControlSession) {
      this.session = session
      createCoroutineScope(control).launch(Dispatchers.EDT) {
        session.controls.collect { controls -> update(controls) }
      }
    }
  }

  /**
   * A BasicButtonUI button whose height is the editor line height and whose horizontal padding is
   * a quarter of it, e.g. 5 px for a 20 px line. When a key is given, its default attributes
   * supply the colours; the navigation buttons pass none.
   */
  private class ToolbarButton(text: String?, icon: Icon, private val editor: Editor, textAttributesKey: TextAttributesKey?, onClick: () -> Unit) :
    JButton(text, icon) {
    init {
      border = JBUI.Borders.empty(0, editor.lineHeight / 4)
      disabledIcon = IconLoader.getDisabledIcon(icon)

      textAttributesKey?.let { key ->
        val textAttributes = key.defaultAttributes
        background = textAttributes.backgroundColor
        foreground = textAttributes.foregroundColor
      }

      setUI(BasicButtonUI())
      addActionListener { onClick.invoke() }
    }

    override fun getPreferredSize(): Dimension? {
      return super.getPreferredSize()?.let { Dimension(it.width, editor.lineHeight) }
    }

    override fun getMaximumSize(): Dimension? {
      return super.getMaximumSize()?.let { Dimension(it.width, editor.lineHeight) }
    }

    override fun getMinimumSize(): Dimension? {
      return super.getMinimumSize()?.let { Dimension(it.width, editor.lineHeight) }
    }
  }

  /**
   * Recomputes the balloon position on demand. Listening for content resizes is needed because
   * both coordinates depend on the toolbar's width and height, which change, for example, when the
   * navigation panel appears.
   */
  internal inner class ToolbarPositionTracker(private val content: JComponent) : PositionTracker<Balloon>(editor.contentComponent) {
    init {
      content.addComponentListener(
        object : ComponentAdapter() {
          override fun componentResized(e: ComponentEvent?) {
            revalidate()
          }
        }
      )
    }

    override fun recalculateLocation(balloon: Balloon) = calculateToolbarTopLeft(content)
  }

  companion object {
    // Base on the platform's default highlighting for the diff plugin for now.
    private val oldTextAttributesKey = DiffColors.DIFF_DELETED
    internal val newTextAttributesKey = DiffColors.DIFF_INSERTED
    /**
     * These keys are created by name, and ToolbarButton reads only their default attributes.
     */
    private val keepButtonTextAttributesKey =
      TextAttributesKey.createTextAttributesKey("AGENT_DRAWER_SUGGESTION_KEEP_BUTTON")
    private val revertButtonTextAttributesKey =
      TextAttributesKey.createTextAttributesKey("AGENT_DRAWER_SUGGESTION_REVERT_BUTTON")
  }
}

/**
 * Returns the viewport width minus the horizontal scroll, e.g. 800 - 100 = 700;
 * calculateToolbarTopLeft adds the scroll back.
 */
internal fun viewportWidthWithoutScroll(editor: Editor): Int {
  val horizontalScrollOffset: Int =
    (editor as EditorEx).scrollPane.horizontalScrollBar.value
  val viewportWidth: Int = (editor as EditorEx).scrollPane.viewport.width

  return viewportWidth - horizontalScrollOffset
}
