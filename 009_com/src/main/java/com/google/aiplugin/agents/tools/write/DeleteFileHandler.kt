/*
 * Shared base for delete handlers: it narrows the arguments to DeleteFileArgs and derives the
 * permission request as a DELETE operation on the argument's path.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.permissions.FilePermission
import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.permissions.PermissionRequest
import java.io.File

/** A handler for an in-progress or completed file deletion. */
sealed interface DeleteFileHandler : SingleFileEditHandler {
  override val args: DeleteFileArgs

  override val permissionRequest: PermissionRequest
    get() =
      FilePermissionRequest.request(
        context,
        File(args.absolutePath),
        FilePermission.FileOperation.DELETE,
      )
}
