/*
 * IDE action that starts an autonomous agent to upgrade a project's dependencies. update decides
 * visibility from a chain of checks that starts with a feature flag. actionPerformed commits
 * pending documents, then calls perform. perform analyzes the project and either reports that
 * nothing needs updating or queues an AutonomousUpgradeAgent on the pinned chat session.
 * Subclasses can narrow where the action appears by overriding isAvailableInContext.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.gradle.VersionLookupTool
import com.android.studio.ml.gradle.buildsystem.GradleAssembleAllTool
import com.android.studio.ml.gradle.buildsystem.GradleSyncTool
import com.android.studio.ml.gradle.buildsystem.GradleToolsProvider
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.MimeType
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.android.tools.idea.util.CommonAndroidUtil
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.psi.PsiDocumentManager

open class UpdateDependenciesAction : AnAction() {

  /**
   * update therefore runs on a background thread, not the event dispatch thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.getData(CommonDataKeys.PROJECT)
    val studiobot = StudioBot.getInstance()
    // This is null when the event carries no editor, and isAvailableInContext must accept that.
    val language: MimeType? = e.getData(CommonDataKeys.EDITOR)?.let { getLanguage(it) }

    // The && chain short-circuits. For example, with the flag off or no project, none of the later
    // model, settings or chat checks run.
    e.presentation.isEnabledAndVisible =
      ENABLED &&
        project != null &&
        ChatModelManager.getInstance().isChatModelAvailable() &&
        CommonAndroidUtil.getInstance().isAndroidProject(project) &&
        service<StudioBotAppSettings>().isContextSharingEnabled(project) &&
        studiobot.chat(project).isReadyToReceiveQuery(ResponseMode.Agent) &&
        isAvailableInContext(project, language)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    // Ensure documents are committed
    val docsCommitted =
      PsiDocumentManager.getInstance(project).commitAllDocumentsUnderProgress()
    // When the commit does not complete, the action stops, so the analysis never runs on stale
    // PSI.
    if (!docsCommitted) {
      return
    }

    perform(project)
  }

  /**
   * The base version always returns true, and overrides can filter by project or editor language.
   */
  open fun isAvailableInContext(project: Project, language: MimeType?): Boolean {
    return true
  }

  companion object {
    /**
     * Read once when the companion object initializes, so later flag changes do not affect it.
     */
    val ENABLED = StudioFlags.GEMINI_VERSION_UPGRADE_AGENT.get()

    /**
     * Returns true only when an agent launch has been queued. It returns false when the analysis
     * result fails stillValid or has no libraries.
     */
    fun perform(project: Project): Boolean {
      val result = UpdateDependenciesProcessor.analyze(project)

      // Returns without showing any message.
      if (!result.stillValid()) {
        return false
      }

      val manager = result.libraryManager

      if (manager.isEmpty()) {
        ApplicationManager.getApplication().invokeLater {
          Messages.showInfoMessage(
            project,
            "Dependencies are up to date.",
            "Update Dependencies",
          )
        }
        return false
      }

      // The agent is built now, but the launch is queued with invokeLater, so true is returned
      // before the agent runs.
      val agent = AutonomousUpgradeAgent(result, getUpgradeAgentTools(project))
      ApplicationManager.getApplication().invokeLater {
        BotToolWindowService.getInstance(project)
          .runAgentOnPinnedSession(agent, "Update dependencies", "Updating Dependencies")
      }

      return true
    }

    /**
     * Tools from every GradleToolsProvider are excluded, and three Gradle tools are added
     * explicitly. A tool equal to one already in the set is kept only once.
     */
    private fun getUpgradeAgentTools(project: Project): Set<Tool<*>> {
      return ToolsProvider.EP_NAME.extensionList
          .filter { it !is GradleToolsProvider }
          .flatMap { it.getToolSets(project) }
          .flatMap { it.getTools(project) }
          .toSet() + GradleAssembleAllTool() + GradleSyncTool() + VersionLookupTool()
    }
  }
}
