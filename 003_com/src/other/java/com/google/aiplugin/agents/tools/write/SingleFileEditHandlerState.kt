package com.google.aiplugin.agents.tools.write

import com.android.tools.idea.studiobot.DiffInfo
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.intellij.openapi.project.Project
import java.io.File

/**
 * The possible states of a file editing handler.
 */
sealed class SingleFileEditHandlerState : ToolStateWithApproval {
  /**
   * The invoked state is when write_file has just been called but contents haven't been computed
   * yet.
   */
  class Invoked(val file: File, val project: Project) : SingleFileEditHandlerState()

  /**
   * The diff computed state is when the file diff has been computed, together with its approval
   * status.
   */
  data class DiffComputed(
    val file: File,
    val fileInfo: ToolFileInfo?,
    val newText: String,
    val diffInfo: DiffInfo,
    val project: Project,
    val isNewFile: Boolean,
    override val approvalStatus: UserApprovalProvider.ApprovalStatus,
    val newErrors: List<String>? = null,
  ) : SingleFileEditHandlerState()

  /** The error state is when the file cannot be edited. */
  class Error(val file: File, val cause: String, val project: Project) : SingleFileEditHandlerState()

  /**
   * The restored state is reached when the file handler has restored the diff information from a
   * saved state.
   */
  class Restored(
    val file: File,
    val diffString: String?,
    val applied: Boolean,
    val rejected: Boolean,
    val project: Project,
    val newErrors: List<String>? = null,
  ) : SingleFileEditHandlerState()

  /** The initializing state. */
  object Initializing : SingleFileEditHandlerState()
}
