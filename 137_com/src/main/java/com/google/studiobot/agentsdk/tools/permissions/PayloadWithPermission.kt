package com.google.studiobot.agentsdk.tools.permissions

import com.google.studiobot.agentsdk.tools.ToolCallPayload

/** Abstract base class for UI payloads from tools that require user permission. */
abstract class PayloadWithPermission<T : Any> : ToolCallPayload<T> {

  /** Returns permission information for the tool call. */
  var permissionRequest: PermissionRequestPayload? = null
}
