package com.google.aiplugin.agents.tools

/** Interface to retrieve user approval/rejection choice for tool execution */
interface UserApprovalProvider {
  /** Result of wait: */
  enum class Approval {
    /** User approved */
    Approved,
    /** User rejected */
    Rejected
  }

  /** Wait for user to give approval to execute a tool */
  suspend fun waitForApproval(): Approval
}
