/*
 * Narrows args to WriteFileToolArgs and builds a new write permission request for its absolute
 * path on every access.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.permissions.PermissionRequest

import java.io.File

sealed interface WriteFileHandler: SingleFileEditHandler {
  override val args: WriteFileToolArgs
  override val permissionRequest: PermissionRequest get() = FilePermissionRequest.requestWrite(context, File(args.absolutePath))
}
