package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.suggestion.session.SuggestionControlSessionManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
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
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * Shows a balloon anchored to the center of the top/bottom of the visible area of the [editor].
 * Balloon is displayed when the user has scrolled to where the active Suggestion is not visible.
 */
internal class JumpToLocationControl(
  private val project: Project,
  private val editor: Editor,
  parentDisposable: Disposable
) : Disposable.Default {

  private var balloon: Balloon? = null
  private var balloonData: BalloonData? = null

  init {
    // Registering under the parent means disposing the parent also disposes this control and every
    // listener and balloon tied to it.
    Disposer.register(parentDisposable, this)

    // whenever user scrolls, update the balloon
    editor.scrollingModel.addVisibleAreaListener({ update() }, this)

    // whenever the selected editor changes, update the balloon
    val fileEditorManagerListener =
      object : FileEditorManagerListener {
        override fun selectionChanged(event: FileEditorManagerEvent) {
          update()
        }
      }
    // The connection is bound to this control, so the subscription ends when the control is
    // disposed.
    project.messageBus.connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, fileEditorManagerListener)

    // whenever the document changes (user moved something up or down), update the balloon
    editor.document.addDocumentListener(
      object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
          update()
        }
      },
      this
    )

    // initial update
    application.invokeLater { update() }
  }

  @RequiresEdt
  private fun update() {
    // user is looking at another file, this balloon is no longer relevant
    if (FileEditorManager.getInstance(project).selectedTextEditor != editor) {
      hideBalloon()
      return
    }

    val manager = SuggestionControlSessionManager.getInstanceOrNull(editor)
    val session = manager?.currentSession
    val activeControl = session?.activeControl
    // A missing manager, session or active control falls to the else branch and hides any balloon.
    if (activeControl != null && !activeControl.isVisible) {
      // active control out of sight

      // Determine whether the active control is above or below, so we know where to put the balloon
      val visible = visibleAreaWithoutStickyLines(editor)
      val position =
        if (editor.logicalPositionToXY(activeControl.logicalPosition).y < visible.y) {
          BalloonData.Position.TOP
        } else {
          BalloonData.Position.BOTTOM
        }

      val data =
        BalloonData(
          editor = editor,
          // user could have rebound the shortcut, make sure we give them the binding they actually
          // set
          shortcut =
            KeymapUtil.getPrimaryShortcut("JumpToLocationAction")
              .asString(),
          shortText =
            activeControl.hintText
              ?: SmlBundle.message("sml.studiobot.suggestion.jump.to.suggestion"),
          longText =
            activeControl.descriptionText
              ?: SmlBundle.message("sml.studiobot.suggestion.scroll.to.active.suggestion"),
          position = position
        )

      // BalloonData is a data class, so this compares editor, shortcut, texts and position.
      // Scrolling with unchanged content keeps the existing balloon instead of rebuilding it on
      // every event.
      if (balloon?.isDisposed == false && balloonData == data) {
        // already showing, no need to re-show
        return
      }

      // The old balloon is disposed first, so at most one balloon is shown per control.
      hideBalloon()
      balloonData = data
      createAndShowBalloon(data)
    } else {
      hideBalloon()
    }
  }

  private fun createAndShowBalloon(data: BalloonData) {
    val factory = JBPopupFactory.getInstance()
    val balloonBuilder =
      factory
        .createBalloonBuilder(data.toBalloonContent())
        .setAnimationCycle(0)
        .setHideOnAction(true)
        .setHideOnKeyOutside(false)
        .setHideOnClickOutside(false)
        .setHideOnFrameResize(false)
        .setShowCallout(false)
    val balloon = balloonBuilder.createBalloon()
    // A balloon still showing is disposed together with this control.
    Disposer.register(this, balloon)

    val position = calculateBalloonPosition(data)

    balloon.show(
      position,
      when (data.position) {
        BalloonData.Position.TOP -> Balloon.Position.below // points *up* to the location above us
        BalloonData.Position.BOTTOM -> Balloon.Position.above // points down to the location below us
      }
    )
    this.balloon = balloon
  }

  private fun hideBalloon() {
    // balloonData is cleared too, so the next update shows a fresh balloon instead of matching
    // stale data.
    balloon?.let(Disposer::dispose)
    balloon = null
    balloonData = null
  }

  private data class BalloonData(
    val editor: Editor,
    val shortcut: String,
    val shortText: String,
    val longText: String,
    val position: Position
  ) {
    fun toBalloonContent(): JComponent {
      return JPanel(BorderLayout()).apply {
        // The label shows "<shortcut>: <shortText>", for example "Tab: <shortText>". The fuller
        // description is only shown on hover.
        toolTipText = longText
        val icon: Icon =
          when (position) {
            Position.TOP -> AllIcons.Actions.PreviousOccurence
            Position.BOTTOM -> AllIcons.Actions.NextOccurence
          }
        add(
          JBLabel("$shortcut: $shortText", icon, SwingConstants.CENTER),
          BorderLayout.CENTER
        )
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addMouseListener(
          object : MouseAdapter() {
            // On balloon click, run the same action as the keyboard shortcut
            override fun mouseClicked(e: MouseEvent) {
              val action =
                ActionManager.getInstance()
                  .getAction("JumpToLocationAction") ?: return
              // The editor is put in the data context so the action acts on this balloon's editor
              // rather than whichever one has focus.
              val context = SimpleDataContext.builder().add(CommonDataKeys.EDITOR, editor).build()
              val event = AnActionEvent.createEvent(context, null, "popup", ActionUiKind.NONE, e)
              ActionUtil.performActionDumbAwareWithCallbacks(action, event)
            }
          }
        )
      }
    }

    enum class Position {
      TOP,
      BOTTOM
    }
  }

  private fun Shortcut?.asString(): String {
    if (this == null) {
      // no shortcut bound; the balloon can still be clicked
      return "Click here"
    }
    // render a few common shortcuts in a more readable form
    when (toString()) {
      "[pressed TAB]" -> return "Tab"
      "[pressed ENTER]" -> return "Enter"
      "[shift pressed RIGHT]" -> return "Shift →"
    }
    return KeymapUtil.getShortcutText(this)
  }

  private fun calculateBalloonPosition(data: BalloonData): RelativePoint {
    val visibleArea = visibleAreaWithoutStickyLines(editor)
    val point: Point =
      when (data.position) {
        BalloonData.Position.TOP ->
          Point(visibleArea.x + visibleArea.width / 2, visibleArea.y /* top */)
        BalloonData.Position.BOTTOM ->
          Point(
            visibleArea.x + visibleArea.width / 2,
            visibleArea.y + visibleArea.height /*bottom*/
          )
      }

    // The point is in the editor content component's coordinates, the same space as the visible
    // area above.
    return RelativePoint(editor.contentComponent, point)
  }
}
