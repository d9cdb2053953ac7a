/*
 * Builds the per-call context handed to agent tools, and merges a list of file edits into one
 * change per file. create builds a ToolContext, then passes it through each registered
 * ToolContextProvider in list order, and each provider's result feeds the next.
 */
@file:JvmName("ToolContextKt")

package com.google.aiplugin.agents.tools

import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.getDiff
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

/**
 * A wrapper for additional data that is passed as part of a tool call.
 */
data class ToolContext(
  val project: Project,
  val invocationContext: InvocationContext? = null,
  val userApprovalProvider: UserApprovalProvider? = null,
  val model: Model? = null,
  val runConfig: RunConfig? = null,
  val permissions: PermissionChecker = PermissionChecker(project),
) {
  /**
   * Declared in the body, so it is left out of equals, hashCode and copy, and each copy gets a new
   * empty holder.
   */
  val customContext: UserDataHolder = UserDataHolderBase()
  @Deprecated("Will be removed when the changes drawer goes to Stable.")
  val changes: MutableList<FileChange>?
    get() = this.invocationContext?.changes

  companion object {
    fun create(
      project: Project,
      invocationContext: InvocationContext? = null,
      userApprovalProvider: UserApprovalProvider? = null,
      model: Model? = null,
      runConfig: RunConfig? = null,
    ): ToolContext {
      var ctx =
        ToolContext(
          project = project,
          invocationContext = invocationContext,
          userApprovalProvider = userApprovalProvider,
          model = model,
          runConfig = runConfig,
        )
      // Each registered provider may wrap or replace the context in turn.
      ToolContextProvider.EP_NAME.extensionList.forEach { ctx = it.addContext(ctx) }
      // This may not be the instance built above if a provider replaced it.
      return ctx
    }
  }
}

fun getTotalChangesPerFile(changes: List<FileChange>): Map<VirtualFile, FileChange> =
  changes
    .groupBy { it.file }
    .map { (file, fileChanges) ->
      val originalContents = fileChanges.first().diff.before
      val newContents = fileChanges.last().diff.after
      val diff = getDiff(originalContents, newContents)
      // A flag is set if any of the file's changes had it.
      val isNewFile = fileChanges.any { it.isNewFile }
      val wasAutoAccepted = fileChanges.any { it.wasAutoAccepted }
      file to FileChange(file, diff, isNewFile, wasAutoAccepted)
    }
    .toMap()
