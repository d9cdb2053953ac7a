/*
 * Shows a clickable balloon at the top or bottom edge of an editor while the current session's
 * active suggestion lies outside the visible area, and removes it otherwise. The constructor hooks
 * scrolling, editor-tab selection and document edits to one update method, plus one deferred
 * update, all tied to this object's lifetime. update decides whether a balloon is needed and
 * builds a value describing it. It recreates the balloon only when that value differs from the one
 * last shown or the old balloon was disposed. Clicking the balloon runs the action registered as
 * "JumpToLocationAction" with this editor in its data context.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.suggestion.SuggestionSessionManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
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
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt

import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JComponent
import javax.swing.JPanel

/** Add a  balloon hint suggesting jumping to the location of the active suggestion if not visible. */
class JumpToLocationControl(
  private val project: Project,
  private val editor: Editor,
  parentDisposable: Disposable,
) : Disposable.Default {
  init {
    // Disposing the parent disposes this control, which removes every listener registered below
    // with this as their disposable, and any balloon registered in createAndShowBalloon.
    Disposer.register(parentDisposable, this)

    editor.scrollingModel.addVisibleAreaListener({ update() }, this)

    val fileEditorManagerListener =
      object : FileEditorManagerListener {
        override fun selectionChanged(event: FileEditorManagerEvent) {
          update()
        }
      }
    project.messageBus.connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, fileEditorManagerListener)

    val documentListener =
      object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
          update()
        }
      }
    editor.document.addDocumentListener(documentListener, this)

    // A deferred first update lets a suggestion that is already off-screen get its balloon without
    // waiting for a scroll, tab change or edit.
    application.invokeLater { update() }
  }

  private var balloon: Balloon? = null
  /**
   * Describes the balloon now shown; update compares a fresh value against it to avoid rebuilding
   * an identical balloon, and hideBalloon clears it together with balloon.
   */
  private var balloonData: BalloonData? = null

  /**
   * Data class equality covers all five fields, so a change in any of them, such as the suggestion
   * moving from above to below the view, forces a new balloon.
   */
  private data class BalloonData(
    val editor: Editor,
    val shortcut: String,
    val shortText: String,
    val longText: String,
    val position: Position,
  ) {
    enum class Position {
      TOP,
      BOTTOM,
    }

    fun toBalloonContent(): JComponent {
      val panel = JPanel(java.awt.BorderLayout())
      panel.toolTipText = longText
      val icon =
        when (position) {
          Position.TOP -> AllIcons.Actions.PreviousOccurence
          Position.BOTTOM -> AllIcons.Actions.NextOccurence
        }
      panel.add(JBLabel("$shortcut: $shortText", icon, javax.swing.SwingConstants.CENTER), BorderLayout.CENTER)
      panel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      panel.addMouseListener(
        object : MouseAdapter() {
          override fun mouseClicked(e: MouseEvent) {
            // If no action is registered under that id, the click does nothing.
            val action = com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction("JumpToLocationAction") ?: return

            val dataContext =
              com.intellij.openapi.actionSystem.impl.SimpleDataContext.builder()
                .add(com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR, editor)
                .build()

            val event =
              com.intellij.openapi.actionSystem.AnActionEvent.createEvent(
                dataContext,
                null,
                "popup",
                com.intellij.openapi.actionSystem.ActionUiKind.NONE,
                e,
              )
            com.intellij.openapi.actionSystem.ex.ActionUtil.performActionDumbAwareWithCallbacks(action, event)
          }
        }
      )
      return panel
    }
  }

  @RequiresEdt
  private fun update() {
    // Only the editor currently selected in the project keeps a balloon; any other editor hides
    // its own.
    val isEditorActive = FileEditorManager.getInstance(project).selectedTextEditor == editor

    if (!isEditorActive) {
      hideBalloon()
      return
    }

    val session = SuggestionSessionManager.getInstanceOrNull(editor)?.getCurrentSession()
    if (session?.hasActiveSuggestion() == true && !session.isActiveSuggestionVisible()) {
      val hintStart = session.getActiveSuggestionStartOffset()
      val visibleArea = visibleAreaWithoutStickyLines(editor)
      val point = editor.offsetToXY(hintStart)
      // Only the upper edge is tested: with the visible area starting at y=400, a suggestion at
      // y=120 gives TOP, while anything at y=400 or more gives BOTTOM.
      val position = if (point.y < visibleArea.y) BalloonData.Position.TOP else BalloonData.Position.BOTTOM
      val data =
        BalloonData(
          editor = editor,
          shortcut = asString(KeymapUtil.getPrimaryShortcut("JumpToLocationAction")),
          shortText = session.getActiveSuggestionHintText() ?: SmlBundle.message("sml.studiobot.suggestion.jump.to.suggestion"),
          longText = session.getActiveSuggestionDescription() ?: SmlBundle.message("sml.studiobot.suggestion.scroll.to.active.suggestion"),
          position = position,
        )

      // The comparison with false is true when balloon is null or already disposed, for example
      // after setHideOnAction closed it, so a new balloon is shown in that case too.
      if (balloon?.isDisposed != false || balloonData != data) {
        hideBalloon()

        balloonData = data
        createAndShowBalloon(data)
      }
    } else {
      hideBalloon()
    }
  }

  private fun createAndShowBalloon(data: BalloonData) {
    val balloon =
      JBPopupFactory.getInstance()
        .createBalloonBuilder(data.toBalloonContent())
        .setAnimationCycle(0)
        .setHideOnAction(true)
        .setHideOnKeyOutside(false)
        .setHideOnClickOutside(false)
        .setHideOnFrameResize(false)
        .setShowCallout(false)
        .createBalloon()
    // Ties the balloon to this control so that disposing the control also disposes it; hideBalloon
    // disposes it earlier when it is no longer needed.
    Disposer.register(this@JumpToLocationControl, balloon)

    val point = calculateBalloonPosition(data = data)
    // A TOP balloon is anchored at the top edge and opens below it, and a BOTTOM one opens above
    // the bottom edge, so both stay inside the editor.
    balloon.show(
      point,
      when (data.position) {
        BalloonData.Position.TOP -> Balloon.Position.below
        BalloonData.Position.BOTTOM -> Balloon.Position.above
      },
    )

    this@JumpToLocationControl.balloon = balloon
  }

  private fun hideBalloon() {
    balloon?.let { Disposer.dispose(it) }
    balloon = null
    balloonData = null
  }

  /**
   * Three shortcuts, matched by their toString form, get short fixed labels; other shortcuts use
   * the keymap text, and a missing shortcut yields "Click here".
   */
  private fun asString(shortcut: Shortcut?): String =
    shortcut?.let { shortcut ->
      when (shortcut.toString()) {
        "[pressed TAB]" -> "Tab"
        "[pressed ENTER]" -> "Enter"
        "[shift pressed RIGHT]" -> "Shift \u2192"
        else -> KeymapUtil.getShortcutText(shortcut)
      }
    } ?: "Click here"

  private fun calculateBalloonPosition(data: BalloonData): RelativePoint {
    val visibleArea = visibleAreaWithoutStickyLines(editor)

    val point =
      when (data.position) {
        // Centres the balloon horizontally: visible x=0 and width=800 give x=400. The point is
        // relative to the editor's content component.
        BalloonData.Position.TOP -> Point(visibleArea.x + visibleArea.width / 2, visibleArea.y)
        BalloonData.Position.BOTTOM -> Point(visibleArea.x + visibleArea.width / 2, visibleArea.y + visibleArea.height)
      }
    return RelativePoint(editor.contentComponent, point)
  }
}
