/*
 * Shows a trajectory virtual file as a Compose timeline inside an IDE editor tab. Each editor owns
 * its own TrajectoryUiController. The panel collects the controller's uiState as Compose state and
 * renders TrajectoryTimeline from it. User events go back to the controller's handleEvent. Editor
 * state, modification tracking and property listeners do nothing here.
 */
package com.android.studio.ml.bot.editor.trajectory

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.components.TrajectoryTimeline
import com.android.studio.ml.bot.ui.compose.modifiers.constrainedSize
import com.google.studiobot.controller.TrajectoryUiController
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

import javax.swing.JComponent

import org.jetbrains.jewel.bridge.JewelComposePanel

class TrajectoryFileEditor(private val project: Project, private val file: VirtualFile) :
  UserDataHolderBase(), FileEditor {

  private val controller = TrajectoryUiController(project)

  init {
    // The controller is disposed together with this editor.
    Disposer.register(this, controller)
  }

  private val panel =
    JewelComposePanel {
      // Recomposes the timeline each time the controller emits a new uiState.
      val uiState by controller.uiState.collectAsState()
      TrajectoryTimeline(
        project = project,
        uiState = uiState,
        onEvent = controller::handleEvent,
        modifier =
          Modifier.fillMaxSize().constrainedSize(minSize = 360.dp, maxSize = 1000.dp, step = 300.dp),
      )
    }

  override fun getComponent(): JComponent = panel

  /**
   * The same Compose panel serves as the tab content and as the focus target.
   */
  override fun getPreferredFocusedComponent(): JComponent = panel

  override fun getName(): String = "Trajectory"

  /**
   * Restored editor state is ignored; the view comes only from the controller.
   */
  override fun setState(state: FileEditorState) {}

  override fun isModified(): Boolean = false

  override fun isValid(): Boolean = true

  override fun addPropertyChangeListener(listener: java.beans.PropertyChangeListener) {}

  override fun removePropertyChangeListener(listener: java.beans.PropertyChangeListener) {}

  /**
   * Nothing to release here; the controller is freed through the Disposer registration made in
   * init.
   */
  override fun dispose() {}

  override fun getFile(): VirtualFile = file
}
