/*
 * Tool call step carrying an id, tool name and arguments, plus an optional payload and response.
 */
package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.tools.Response

interface ToolCallStep : Step {
    val id: String
    val toolName: String
    val args: Map<String, Any?>
    override val status: StepStatus
    val payload: ToolCallPayload<out Any>?
    val response: Response?
}
