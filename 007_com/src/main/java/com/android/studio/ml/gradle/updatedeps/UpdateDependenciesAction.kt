/*
 * Runs the dependency-upgrade agent, either from a menu action or from perform, which other code
 * can call directly. update shows the action only when a chain of checks passes. actionPerformed
 * commits open documents before calling perform. perform analyzes the project and returns false
 * when no library needs updating. Otherwise it schedules the agent in the bot tool window on the
 * UI thread.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.util.CommonAndroidUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager

class UpdateDependenciesAction : AnAction() {
  companion object {
    /**
     * The flag is read once, when this companion is initialized, so the action ignores later
     * changes to it.
     */
    val ENABLED = StudioFlags.GEMINI_VERSION_UPGRADE_AGENT.get()

    fun perform(project: Project): Boolean {
      // The analysis runs on the caller's thread, and its continuation goes to the agent whole.
      val continuation = UpdateDependenciesProcessor.analyze(project)
      val libsToUpdate = continuation.libraryManager
      // False means no library needs updating; true means only that the run was scheduled, not
      // that it succeeded.
      if (libsToUpdate.isEmpty()) {
        return false
      }
      val agent = AutonomousUpgradeAgent(continuation)

      val intent =
        "Update dependencies"
      // The agent is started later on the UI thread because callers such as the intention run
      // outside a write action.
      ApplicationManager.getApplication().invokeLater {
        BotToolWindowService.getInstance(project)
          .runAgent(
            agent,
            intent,
          )
      }
      return true
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    // Committing lets the analysis see unsaved edits to build files; if the user cancels the
    // progress, nothing runs.
    val committed = PsiDocumentManager.getInstance(project).commitAllDocumentsUnderProgress()
    if (!committed) {
      return
    }

    perform(project)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // BGT runs update on a background thread, so none of its checks may need the UI thread.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val project = e.getData(CommonDataKeys.PROJECT)
    val studioBot = StudioBot.getInstance()

    // The first failing check wins; for example, a non-Android project is hidden before settings
    // or chat readiness are consulted.
    e.presentation.isEnabledAndVisible = when {
      !ENABLED -> false
      project == null -> false
      !studioBot.isAvailable() -> false
      !CommonAndroidUtil.getInstance().isAndroidProject(project) -> false
      !service<StudioBotAppSettings>().isContextSharingEnabled(project) -> false
      !studioBot.chat(project).isReadyToReceiveQuery(ResponseMode.Agent) -> false
      else -> true
    }
  }
}
