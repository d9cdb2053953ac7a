package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.InvocationContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

/**
 * Used to pass context between agents and tools. This context can
 * be used to include special aspects related to the conversation.
 * Fields below are for convenience.
 */
data class ToolContext(
  val project: Project,
  val invocationContext: InvocationContext? = null,
  val userApprovalProvider: UserApprovalProvider? = null,
) {
  /**
   * Declared outside the constructor, so copy() gets a fresh empty holder and equals ignores it.
   */
  val customContext: UserDataHolder = UserDataHolderBase()
  val changes: List<FileChange>?
    get() = invocationContext?.changes

  companion object {
    fun create(project: Project, invocationContext: InvocationContext? = null, userApprovalProvider: UserApprovalProvider? = null): ToolContext {
      // Providers run in extension order, each receiving the previous one's result; with none
      // registered the base context is returned.
      return ToolContextProvider.EP_NAME.extensionList.fold(ToolContext(project, invocationContext, userApprovalProvider)) { context, provider ->
        provider.addContext(context)
      }
    }
  }
}
