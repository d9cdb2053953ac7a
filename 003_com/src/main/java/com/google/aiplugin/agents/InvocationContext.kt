package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.prompts.ContextCompressionRecorder
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.UUID

/**
 * Holds context information for an agent invocation.
 */

interface InvocationContext {
  val project: Project
  @Deprecated("Will be removed when the changes drawer goes to Stable.")
  val changes: MutableList<FileChange>
  val agentTaskId: String?

  /** True if this is a sub-agent context */
  val isSubAgent: Boolean

  /** Session identifier of this context */
  val sessionId: String
  val imageAttachments: List<Blob>
  val contextCompressionRecorder: ContextCompressionRecorder?
  // The session-scoped file storage
  val sessionStorage: SessionStorage
  // The root session storage which points to the top-level user conversation.
  val rootSessionStorage: SessionStorage
  // Returns the path to Agent's folder.
  val agentFolder: Path
  // If provided, an additional callback called with the latest total token count for the current prompt.
  val tokenUsageReporter: ((Long) -> Unit)?

  /** The permission checker for the invocation */
  val permissions: PermissionChecker

  /**
   * Only works on InvocationContextImpl; any other implementation fails the cast. The sub-agent
   * gets its own session id and storage and no token reporter, so its usage is not reported
   * through the parent's callback. rootSessionStorage is not replaced, so it still points to the
   * parent's root.
   */
  fun makeSubAgentContext(newSessionId: String = UUID.randomUUID().toString()): InvocationContext =
    (this as InvocationContextImpl).copy(
      sessionId = newSessionId,
      isSubAgent = true,
      tokenUsageReporter = null,
      sessionStorage = DefaultSessionStorage(project, newSessionId),
    )

  /** Creates a copy of this with a new permission checker. */
  fun withPermissions(permissions: PermissionChecker): InvocationContext = (this as InvocationContextImpl).copy(
    permissions = permissions
  )

  companion object {
    fun create(project: Project,
               sessionId: String,
               changes: MutableList<FileChange> = mutableListOf(),
               agentTaskId: String? = null,
               imageAttachments: List<Blob> = listOf(),
               contextCompressionRecorder: ContextCompressionRecorder? = null,
               tokenUsageReporter: ((Long)-> Unit)? = null,
               sessionStorage: SessionStorage = DefaultSessionStorage(project, sessionId),
               agentFolder: Path? = null) : InvocationContext {
      // The same storage serves as both the session and the root session storage.
      // Contexts created here always have isSubAgent false; sub-agent contexts come from
      // makeSubAgentContext.
      return InvocationContextImpl(
        project, sessionId, changes, agentTaskId, false, imageAttachments, contextCompressionRecorder, tokenUsageReporter,
        sessionStorage, sessionStorage, agentFolder)
    }
  }
}
