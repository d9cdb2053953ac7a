package com.android.studio.ml.bot.diff

import com.android.studio.ml.TransformResult
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/** Shows a transform's result as a diff the user can accept. */
interface BotDiffLauncher {
  fun showTransformSession(project: Project, result: TransformResult)

  companion object {
    /** The registered launcher (an application service). */
    val INSTANCE: BotDiffLauncher
      get() = ApplicationManager.getApplication().getService(BotDiffLauncher::class.java)
  }
}
