/*
 * Common shape of a permission payload: the request being asked about and its decision.
 */
package com.google.studiobot.agentsdk.tools.permissions

import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest

interface PermissionRequestPayload {
  val request: PermissionRequest
  val decision: PermissionDecision
}
