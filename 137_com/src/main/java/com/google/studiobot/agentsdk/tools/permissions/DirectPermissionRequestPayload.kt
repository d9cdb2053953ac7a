/*
 * Pairs a permission request with a decision fixed at construction, offering no way to send a
 * different one later.
 */
package com.google.studiobot.agentsdk.tools.permissions

import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest

class DirectPermissionRequestPayload(
  override val request: PermissionRequest,
  override val decision: PermissionDecision,
) : PermissionRequestPayload
