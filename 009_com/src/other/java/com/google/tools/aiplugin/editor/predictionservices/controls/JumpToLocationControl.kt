/*
 * Shows a small clickable balloon at the top or bottom edge of the editor's visible area while the
 * suggestion from activeControlProvider lies outside the viewport, naming the target line and the
 * shortcut that moves there. Every trigger goes through update: scrolling, a change of the
 * selected editor, document edits and one deferred call after construction. update builds a
 * BalloonData snapshot and rebuilds the balloon only when that snapshot differs or the old balloon
 * is gone. Clicking the balloon runs "NextEditPredictionProceedAction" against this editor.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls

import com.android.studio.ml.suggestion.controls.EditorSuggestionControl
import com.android.studio.ml.suggestion.controls.visibleAreaWithoutStickyLines
import com.google.tools.aiplugin.editor.predictionservices.PredictionServicesBundle
import com.google.tools.aiplugin.editor.predictionservices.controls.colors.PredictionColors
import com.google.tools.aiplugin.editor.predictionservices.controls.hints.IconWithBackground
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.BulkAwareDocumentListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBLabel
import com.intellij.util.IconUtilCompat
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.getApplication
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants
import org.jetbrains.annotations.VisibleForTesting

/**
 * Displays a hint if the active control is out of viewport and allows to jump to the
 * location.
 */
class JumpToLocationControl(
  private val project: Project,
  private val editor: Editor,
  parentDisposable: Disposable,
  private val activeControlProvider: () -> EditorSuggestionControl?
) : Disposable.Default {
  /**
   * balloon and balloonData change together: update sets balloonData just before
   * createAndShowBalloon sets balloon, and hideBalloon clears both.
   */
  private var balloon: Balloon? = null
  private var balloonData: BalloonData? = null

  init {
    // The listeners below pass this as their disposable, so registering under parentDisposable
    // removes them all when the parent is disposed.
    Disposer.register(parentDisposable, this)
    editor.scrollingModel.addVisibleAreaListener({ update() }, this)
    project.messageBus.connect(this)
      .subscribe(
        FileEditorManagerListener.FILE_EDITOR_MANAGER,
        object : FileEditorManagerListener {
          override fun selectionChanged(event: FileEditorManagerEvent) {
            update()
          }
        }
      )
    editor.document.addDocumentListener(
      object : BulkAwareDocumentListener.Simple {
        override fun afterDocumentChange(document: Document) {
          update()
        }
      },
      this,
    )

    // Deferred to a later event-queue turn so a suggestion that is already off-screen gets a hint
    // before any scroll, edit or selection event arrives.
    getApplication().invokeLater {
      update()
    }
  }

  @RequiresEdt
  private fun update() {
    // Only the currently selected text editor may show the hint; any other editor drops its
    // balloon.
    if (FileEditorManager.getInstance(project).selectedTextEditor != editor) {
      hideBalloon()
      return
    }

    val activeControl = activeControlProvider()

    if (activeControl != null && !activeControl.isWithinEditorViewport) {
      val visibleArea = editor.visibleAreaWithoutStickyLines()
      val locationMoved = editor.logicalPositionToXY(activeControl.logicalPosition)

      // Any target above the visible top is TOP, and everything else is BOTTOM. For example, with
      // visibleArea.y = 400, a target at y = 120 gives TOP and a target at y = 900 gives BOTTOM.
      val position = if (locationMoved.y < visibleArea.y) {
        BalloonData.Position.TOP
      }
      else {
        BalloonData.Position.BOTTOM
      }

      val newData = BalloonData(
        editor = editor,
        shortcut = KeymapUtil.getPrimaryShortcut("NextEditPredictionProceedAction").asString(),
        lineNumber = editor.document.getLineNumber(
          activeControl.caretOffsetForMove(),
        ) + 1,
        position = position,
      )

      // Data class equality compares editor, shortcut, line and position. A live balloon with
      // equal data is kept, so repeated scroll events do not recreate it.
      if (balloon?.isDisposed == false && balloonData == newData) return

      hideBalloon()
      balloonData = newData

      createAndShowBalloon(newData)
    }
    else {
      hideBalloon()
    }
  }

  private data class BalloonData(
    val editor: Editor,
    val shortcut: String,
    val lineNumber: Int,
    val position: Position,
  ) {
    enum class Position {
      TOP,
      BOTTOM
    }

    /**
     * A new panel, label and mouse listener are built on each call, and each balloon gets its own
     * copy.
     */
    fun toBalloonContent(): JComponent {
      val colorsScheme = editor.colorsScheme
      val textAttributes = colorsScheme.getAttributes(DefaultLanguageHighlighterColors.INLAY_DEFAULT)

      val panel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        toolTipText = PredictionServicesBundle.message("prediction.services.scroll.to.active.suggestion")
        isOpaque = true
        background = colorsScheme.defaultBackground
      }

      val icon = when (position) {
        Position.TOP -> upIcon
        Position.BOTTOM -> downIcon
      }
      val hintText = PredictionServicesBundle.message("prediction.services.jump.to.suggestion", shortcut, lineNumber)
      val label = JBLabel(hintText, icon, SwingConstants.CENTER).apply {
        foreground = textAttributes.foregroundColor
      }

      panel.add(label, BorderLayout.CENTER)
      panel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      panel.addMouseListener(
        object : MouseAdapter() {
          override fun mouseClicked(event: MouseEvent) {
            val action = ActionManager.getInstance()
              .getAction("NextEditPredictionProceedAction") ?: return
            val context = SimpleDataContext.builder()
              .add(CommonDataKeys.EDITOR, editor)
              .build()
            // The data context carries only the editor, and the mouse event is passed as the input
            // event.
            val actionEvent = AnActionEvent.createEvent(context, null, ActionPlaces.POPUP, ActionUiKind.NONE, event)
            ActionUtil.performActionDumbAwareWithCallbacks(action, actionEvent)
          }
        }
      )

      return panel
    }
  }

  private fun createAndShowBalloon(data: BalloonData) {
    // The balloon hides on an action but not on outside clicks, outside keys or frame resizes.
    // update is the normal way it goes away.
    val balloon = JBPopupFactory.getInstance().createBalloonBuilder(data.toBalloonContent())
      .setAnimationCycle(0)
      .setHideOnAction(true)
      .setHideOnKeyOutside(false)
      .setHideOnClickOutside(false)
      .setHideOnFrameResize(false)
      .setShowCallout(false)
      .setBorderInsets(JBUI.insets(1))
      .setBorderColor(PredictionColors.moveHintColor)
      .setShadow(false)
      .createBalloon()
      .also { Disposer.register(this, it) }
    val position = calculateBalloonPosition(data)
    // The anchor lies on the visible area's edge, so a TOP hint opens below it and a BOTTOM hint
    // opens above it, keeping the hint inside the view.
    balloon.show(position, when (data.position) {
      BalloonData.Position.TOP -> Balloon.Position.below
      BalloonData.Position.BOTTOM -> Balloon.Position.above
    })
    this.balloon = balloon
  }

  private fun hideBalloon() {
    balloon?.let {
      // Disposing the balloon removes it from the screen and from its registration under this
      // control.
      Disposer.dispose(it)
    }
    balloon = null
    balloonData = null
  }

  /**
   * A missing shortcut yields "Click here". Three common keystrokes get short labels, and any
   * other shortcut uses KeymapUtil's text.
   */
  private fun Shortcut?.asString(): String {
    if (this == null) return "Click here"
    return when (toString()) {
      "[pressed TAB]" -> "Tab"
      "[pressed ENTER]" -> "Enter"
      "[shift pressed RIGHT]" -> "Shift →"
      else -> KeymapUtil.getShortcutText(this)
    }
  }

  /**
   * The point is in contentComponent coordinates at the horizontal centre. For x = 0, width = 800,
   * y = 400 and height = 600, TOP gives (400, 400) and BOTTOM gives (400, 1000).
   */
  private fun calculateBalloonPosition(data: BalloonData): RelativePoint {
    val visibleArea = editor.visibleAreaWithoutStickyLines()
    val point = when (data.position) {
      BalloonData.Position.TOP -> Point(
        visibleArea.x + visibleArea.width / 2,
        visibleArea.y,
      )
      BalloonData.Position.BOTTOM -> Point(
        visibleArea.x + visibleArea.width / 2,
        visibleArea.y + visibleArea.height,
      )
    }
    return RelativePoint(editor.contentComponent, point)
  }

  companion object {
    /**
     * The base icon is tinted white on moveHintColor. Both icons are built once in the companion
     * object and shared by all instances.
     */
    private fun makeIcon(baseIcon: Icon): Icon =
      IconWithBackground(IconUtilCompat.colorize(baseIcon, Color.WHITE, false, false), PredictionColors.moveHintColor, 2, 2)

    @VisibleForTesting
    val upIcon = makeIcon(AllIcons.General.ArrowUp)

    @VisibleForTesting
    val downIcon = makeIcon(AllIcons.General.ArrowDown)
  }
}
