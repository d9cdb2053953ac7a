package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.permissions.PermissionRequest
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext

import kotlinx.coroutines.flow.StateFlow

/**
 * A common interface for handlers that edit a single file.
 */
interface SingleFileEditHandler : ToolHandlerWithApproval {
  val tool: Tool<*> // which tool this handler is for
  /**
   * Narrows the approval state to single-file edit states so callers can read the file and diff.
   */
  override val state: StateFlow<SingleFileEditHandlerState>
  val context: ToolContext
  override val approvalProvider: SettableApprovalProvider?
    get() = context.userApprovalProvider as? SettableApprovalProvider
  /**
   * Sub-interfaces narrow this to their own argument type.
   */
  val args: Any // model generated args
  val permissionRequest: PermissionRequest?
}
