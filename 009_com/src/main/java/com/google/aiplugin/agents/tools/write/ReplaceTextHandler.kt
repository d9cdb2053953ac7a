package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.permissions.PermissionRequest
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import java.io.File

/** A call of the replace-text tool: it edits one file with [args], with leave to write that file. */
interface ReplaceTextHandler : SingleFileEditHandler {
  override val args: ReplaceTextArgs

  override val permissionRequest: PermissionRequest
    get() = FilePermissionRequest.requestWrite(context, File(args.absolutePath))

  override val approvalProvider: SettableApprovalProvider?
    get() = context.userApprovalProvider as? SettableApprovalProvider
}
