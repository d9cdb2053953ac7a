package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider
import kotlinx.coroutines.flow.StateFlow

/** A tool call's state that the chat shows, with where its approval stands (null: not asked). */
interface ToolStateWithApproval {
  val approvalStatus: UserApprovalProvider.ApprovalStatus?
    get() = null
}

/** The state of a tool call that needs nothing beyond its approval; [isActive] while it runs. */
data class DefaultToolStateWithApproval(
  val isActive: Boolean = false,
  override val approvalStatus: UserApprovalProvider.ApprovalStatus? = null,
) : ToolStateWithApproval

/**
 * A tool call that may ask the user's leave: the chat shows its [state] and hands the user's
 * choice to its [approvalProvider].
 */
interface ToolHandlerWithApproval : ToolHandler {
  val approvalProvider: SettableApprovalProvider?
    get() = null
  val state: StateFlow<ToolStateWithApproval>

  /** A line the chat shows under the call, or null. */
  fun getMessage(): String? = null
}
