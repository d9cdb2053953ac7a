package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.intellij.openapi.vfs.VirtualFile

/** States the read file tool handler goes through. */
sealed class ReadFileHandlerState : ToolStateWithApproval {
  /** The handler is being initialized and hasn't been invoked yet. */
  object Initializing : ReadFileHandlerState()

  /**
   * Implemented by every state after Initializing, so callers can read fileInfo without matching
   * each subclass. It is null whenever the file could not be resolved into a ToolFileInfo.
   */
  sealed interface MaybeWithFileInfo {
    val fileInfo: ToolFileInfo?
  }

  /** The handler has been invoked but hasn't yet read the file. */
  data class Invoked(override val fileInfo: ToolFileInfo?) : ReadFileHandlerState(), MaybeWithFileInfo

  /** The handler has read the file and has its contents ready. */
  data class Read(
    val virtualFile: VirtualFile,
    override val fileInfo: ToolFileInfo?,
    val content: String,
    override val approvalStatus: UserApprovalProvider.ApprovalStatus,
  ) : ReadFileHandlerState(), MaybeWithFileInfo

  /** The handler reached an error state. */
  data class Error(override val fileInfo: ToolFileInfo?, val cause: Response.ToolExecutionStatus) :
    ReadFileHandlerState(), MaybeWithFileInfo

  /** This handler was restored from past tool calls so we only have minimal information. */
  data class Restored(override val fileInfo: ToolFileInfo?, val status: Response.ToolExecutionStatus) :
    ReadFileHandlerState(), MaybeWithFileInfo
}
