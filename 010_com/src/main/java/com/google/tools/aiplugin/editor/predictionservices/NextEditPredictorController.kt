/*
 * Non-modal dialog for watching and trying next-edit predictions of one project. When it is built,
 * it collects PredictionService.events in the service's coroutine scope, appends each event to a
 * combo box and selects it. Selecting an event fills the text area with a status, an error message
 * or the predicted diff. The Predict button queues a prediction on the service. Apply writes the
 * selected Success prediction's diff into the document of the file it targets. The collection is
 * cancelled when the dialog's disposable is disposed.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.google.tools.aiplugin.editor.prediction.Prediction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.IdeBorderFactory
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.ItemEvent
import javax.swing.BoxLayout
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea
import kotlinx.coroutines.launch

class NextEditPredictorController(val project: Project) : DialogWrapper(project) {
  val textArea: JTextArea = JTextArea()
  val apply: JButton = JButton("Apply")
  /**
   * This is set when a Success is selected, but Apply reads the combo's current selection rather
   * than this field.
   */
  var lastPrediction: Prediction? = null
  val root = JPanel()

  init {
    isModal = false
    this.title = "Next Edit Prediction Controller"
    this.isResizable = true

    root.minimumSize = Dimension(1000, 600)
    root.layout = BorderLayout()

    val predictButton = JButton("Predict")
    predictButton.addActionListener { PredictionService.getInstance(project).predict() }

    val response = JPanel()
    root.add(response, BorderLayout.CENTER)
    response.layout = BorderLayout()
    response.add(textArea, BorderLayout.CENTER)
    textArea.isEditable = false
    textArea.border = IdeBorderFactory.createBorder()

    val events = DefaultComboBoxModel<PredictionEvent>()
    val combo = ComboBox(events)
    response.add(combo, BorderLayout.NORTH)

    val controls = JPanel()
    root.add(controls, BorderLayout.WEST)
    controls.layout = BoxLayout(controls, BoxLayout.PAGE_AXIS)
    controls.add(predictButton)
    // Apply stays off until a Success event is selected.
    apply.isEnabled = false
    controls.add(apply)
    // The safe cast makes a click do nothing unless the selected event is a Success.
    apply.addActionListener { (events.selectedItem as? PredictionEvent.Success)?.let { applyPrediction(it.prediction) } }

    combo.addItemListener {
      if (it.stateChange == ItemEvent.SELECTED) {
        val event = it.item as PredictionEvent
        // Apply is disabled first, so any selection that is not a Success leaves it off.
        apply.isEnabled = false
        when (event) {
          is PredictionEvent.Initiated -> textArea.text = "Predicting..."
          is PredictionEvent.Fail -> textArea.text = event.message
          is PredictionEvent.Success -> {
            this.lastPrediction = event.prediction
            textArea.text = event.prediction.diff.toString()
            apply.isEnabled = true
          }
          else -> textArea.text = event.title
        }
      }
    }

    // Every emitted prediction event is appended to the combo box and selected.
    project.service<PredictionService>().let { service ->
      val job = service.cs.launch {
        // The service's events replay one item, so a newly opened dialog first receives the most
        // recent event emitted before it opened.
        service.events.collect {
          events.addElement(it)
          events.selectedItem = it
        }
      }
      // Without this cancel, the collector would keep running in the service's scope after the
      // dialog is disposed.
      Disposer.register(myDisposable) { job.cancel() }
    }
    // DialogWrapper.init() runs last because it calls createCenterPanel, which returns the already
    // assembled root.
    init()
  }

  override fun createCenterPanel(): JComponent? {
    return root
  }

  private fun applyPrediction(prediction: Prediction) {
    // The text is replaced inside a write command. If the path has no file or the file has no
    // document, nothing happens. An exception from applying the diff is shown in the text area
    // instead.
    WriteCommandAction.runWriteCommandAction(project) {
      LocalFileSystem.getInstance().findFileByNioFile(prediction.path)?.let {
        try {
          FileDocumentManager.getInstance().getDocument(it)?.let {
            it.setText(prediction.diff.apply(it.text))
          }
        } catch (e: Exception) {
          textArea.text = e.message
        }
      }
    }
  }
}
