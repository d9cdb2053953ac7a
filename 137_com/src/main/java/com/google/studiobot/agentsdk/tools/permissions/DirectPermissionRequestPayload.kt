package com.google.studiobot.agentsdk.tools.permissions

import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionRequest

/**
 * The decision is fixed at construction, and nothing here waits for user input.
 */
class DirectPermissionRequestPayload(
  override val request: PermissionRequest,
  override val decision: PermissionDecision,
) : PermissionRequestPayload
