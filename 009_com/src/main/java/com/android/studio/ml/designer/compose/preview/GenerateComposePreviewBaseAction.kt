package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.bot.ResponseMode
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.util.concurrency.annotations.RequiresReadLock

/** Base class for generate compose preview actions. */
abstract class GenerateComposePreviewBaseAction(
  text: String,
  private val previewGenerator: ComposePreviewGenerator,
) : AnAiAction(text) {

  /**
   * update resolves the composable functions of the file, so it runs off the UI thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Checked before super.update, so a disabled flag always hides the action whatever the base
    // class decides.
    if (!isActionFlagEnabled()) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    super.update(e)
    if (!e.presentation.isEnabledAndVisible) {
      // Base class hides the action when necessary, don't override it
      return
    }

    val project = e.project
    // Disable the action if the context doesn't meet the requirements, like
    // Studio Bot isn't ready, Compose preview is disabled, or the file doesn't have any composable
    // functions.
    val isEnableForFile =
      project != null &&
        previewGenerator.canGeneratePreviews(project) &&
        getTargetComposableFunctions(e).isNotEmpty()
    // The "!!" cannot throw, because isEnableForFile is false when project is null and
    // short-circuits. The action stays visible but disabled while chat can't take an Agent query.
    e.presentation.isEnabled =
      isEnableForFile &&
        StudioBot.getInstance().chat(project!!).isReadyToReceiveQuery(ResponseMode.Agent)
  }

  /** Generate previews using the given list of composable functions as the target. */
  fun generateComposePreviews(
    e: AnActionEvent,
    composableFunctions: List<TargetComposable>,
  ) {
    val context = e.dataContext
    previewGenerator.generatePreviews(context, composableFunctions)
  }

  /** Get a list of target composable functions that will be passed to preview generator. */
  @RequiresReadLock protected abstract fun getTargetComposableFunctions(e: AnActionEvent): List<TargetComposable>

  /** Return true if the corresponding flag of the action is enabled. */
  protected abstract fun isActionFlagEnabled(): Boolean
}
