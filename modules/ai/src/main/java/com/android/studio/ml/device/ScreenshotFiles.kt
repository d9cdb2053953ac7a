package com.android.studio.ml.device

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.device.ScreenshotToolHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path

/** Writes a screenshot's PNG bytes to a file named after the tool call and opens it in an editor. */
fun openFile(imageBytes: ByteArray, toolCallId: String, project: Project) {
  val file = Path.of(System.getProperty("java.io.tmpdir"), "screenshots", "$toolCallId.png")
  Files.createDirectories(file.parent)
  Files.write(file, imageBytes)
  val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(file) ?: return
  ApplicationManager.getApplication().invokeLater { FileEditorManager.getInstance(project).openFile(virtualFile, true) }
}

/** A screenshot call restored from the history: it shows the stored image and takes no new one. */
class RestoredHandler(private val project: Project, private val imageBytes: ByteArray) : ScreenshotToolHandler {
  override val onViewImage: (toolCallId: String) -> Unit = { toolCallId -> openFile(imageBytes, toolCallId, project) }

  override suspend fun handle(): Response = error("handle should not be invoked on a restored handler")
}
