package com.google.tools.aiplugin.editor.predictionservices

import com.google.tools.aiplugin.editor.prediction.DocumentChange
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

/**
 * Watches the edits of the project's files: each one goes into the [PredictionService]'s history, which then predicts
 * the next edit (shown by the "Next Edit Prediction Controller" dialog).
 */
@Service(Service.Level.PROJECT)
class NextEditPredictionController(val project: Project) : Disposable {
  private var stamp = 0L

  init {
    EditorFactory.getInstance().eventMulticaster.addDocumentListener(
      object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
          val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
          val base = project.basePath ?: return
          if (!file.toNioPath().startsWith(java.nio.file.Path.of(base))) return
          val after = event.document.text
          val before = after.substring(0, event.offset) + event.oldFragment + after.substring(event.offset + event.newFragment.length)
          val service = PredictionService.getInstance(project)
          service.update(DocumentChange(file.toNioPath(), before, after, ++stamp))
          service.predict()
        }
      },
      this,
    )
  }

  override fun dispose() {}

  companion object {
    fun getInstance(project: Project): NextEditPredictionController = project.service()
  }
}
