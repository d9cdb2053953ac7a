/*
 * Models the states a single-file edit handler publishes through its StateFlow; only DiffComputed
 * overrides approvalStatus, and Restored holds a stored diff string rather than a computed Diff.
 */
package com.google.aiplugin.agents.tools.write

import com.android.tools.idea.studiobot.Diff
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.intellij.openapi.project.Project

import java.io.File

sealed class SingleFileEditHandlerState : ToolStateWithApproval {
  object Initializing : SingleFileEditHandlerState()

  class Invoked(
    val file: File,
    val project: Project,
  ) : SingleFileEditHandlerState()

  class Error(
    val file: File,
    val cause: String,
    val project: Project,
  ) : SingleFileEditHandlerState()

  /**
   * As a data class it has value equality, so a StateFlow will not emit an updated copy whose
   * fields all equal the current value.
   */
  data class DiffComputed(
    val file: File,
    val fileInfo: ToolFileInfo?,            // file path + content
    val newText: String,                      // model generated text
    val diff: Diff,                           // diff computed in handling
    val project: Project,
    val isNewFile: Boolean,                   // if this is a new file or not
    override val approvalStatus: UserApprovalProvider.ApprovalStatus,
    val newErrors: List<String>? = null       // new errors, if any
  ) : SingleFileEditHandlerState()

  class Restored(
    val file: File,
    val diff: String?,
    val applied: Boolean,
    val project: Project,
  ) : SingleFileEditHandlerState()
}
