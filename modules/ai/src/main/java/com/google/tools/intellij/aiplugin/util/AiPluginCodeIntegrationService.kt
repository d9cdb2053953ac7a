package com.google.tools.intellij.aiplugin.util

import com.android.studio.ml.TransformEvent
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import java.io.File

/** Puts a chat answer's file changes into the project: written at once, or shown as a diff first. */
@Service
class AiPluginCodeIntegrationService {
  /** Writes [newText] as the file's whole text, creating the file (and its folders) when it doesn't exist. */
  fun writeToFile(project: Project, filePath: String, newText: String) {
    WriteCommandAction.runWriteCommandAction(project) {
      File(filePath).apply { parentFile?.mkdirs() }.writeText(newText)
      LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath)?.refresh(false, false)
    }
  }

  /** Shows the file's text against [newText], only to look at. */
  fun showStaticDiff(project: Project, file: PsiFile, newText: String, kind: TransformEvent.Kind) {
    BotDiffLauncher.INSTANCE.showStaticDiff(project, file, newText, kind)
  }

  /** Shows a file that doesn't exist yet as added; Accept writes it and tells [onResult] true. */
  fun showDiffForNonExistingFile(filePath: String, newText: String, project: Project, onResult: (Boolean) -> Unit) {
    val factory = DiffContentFactory.getInstance()
    val name = File(filePath).name
    val request = SimpleDiffRequest(name, factory.create(project, ""), factory.create(project, newText), "$name (new file)", name)
    val accept = object : AnAction("Accept") {
      override fun actionPerformed(e: AnActionEvent) {
        writeToFile(project, filePath, newText)
        onResult(true)
      }
    }
    request.putUserData(DiffUserDataKeysEx.CONTEXT_ACTIONS, listOf(accept))
    DiffManager.getInstance().showDiff(project, request)
  }
}
