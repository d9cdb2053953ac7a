package com.android.studio.ml.bot.diff

import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformResult
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** Shows a transform's result as a diff the user can accept (the registered one is 007's BotDiffUtils). */
interface BotDiffLauncher {
  fun showTransformSession(project: Project, result: TransformResult) = showTransformSession(project, result, emptyList())

  fun showTransformSession(project: Project, result: TransformResult, listeners: List<TransformSession.UpdateListener>)

  fun showStaticDiff(project: Project, file: PsiFile, newText: String) = showStaticDiff(project, file, newText, null)

  /** Shows [file]'s text against [newText] in the IDE's diff window, only to look at. */
  fun showStaticDiff(project: Project, file: PsiFile, newText: String, kind: TransformEvent.Kind?) {
    val virtualFile = file.virtualFile ?: return
    val factory = DiffContentFactory.getInstance()
    DiffManager.getInstance().showDiff(
      project,
      SimpleDiffRequest(
        virtualFile.name,
        factory.create(project, virtualFile),
        factory.create(project, newText, virtualFile),
        "${virtualFile.name} (Original)",
        "${virtualFile.name} (Merged)",
      ),
    )
  }

  companion object {
    /** The registered launcher (an application service). */
    val INSTANCE: BotDiffLauncher
      get() = ApplicationManager.getApplication().getService(BotDiffLauncher::class.java)
  }
}
