/*
 * Holds the state one agent invocation works with: project, session id, this session's and the
 * root session's storage, attachments, optional compression and token-usage hooks, and a
 * permission checker built from the same project unless given; as a data class it can be copied
 * with single fields changed.
 */
package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.prompts.ContextCompressionRecorder
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.intellij.openapi.project.Project
import java.nio.file.Path

internal data class InvocationContextImpl(
    override val project: Project,
    override val sessionId: String,
    @Deprecated("Will be removed when the changes drawer goes to Stable.")
    override val changes: MutableList<FileChange> = mutableListOf(),
    override val agentTaskId: String? = null,
    override val isSubAgent: Boolean = false,
    override val imageAttachments: List<Blob> = emptyList(),
    override val contextCompressionRecorder: ContextCompressionRecorder? = null,
    override val tokenUsageReporter: ((Long) -> Unit)? = null,
    override val sessionStorage: SessionStorage,
    override val rootSessionStorage: SessionStorage,
    private val nullableAgentFolder: Path?,
    override val permissions: PermissionChecker = PermissionChecker(project),
) : InvocationContext {
  /**
   * Checked on each read, not at construction: a context built without a folder works until this
   * getter runs, then throws RuntimeException.
   */
  override val agentFolder: Path
    get() =
        nullableAgentFolder ?: throw RuntimeException("InvocationContext created without an agentPath")
}
