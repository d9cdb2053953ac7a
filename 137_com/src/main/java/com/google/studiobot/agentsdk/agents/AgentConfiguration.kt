/*
 * Describes an agent's setup as read-only values, including nested sub-agent configurations, and
 * offers a companion factory that returns the internal implementation.
 */
package com.google.studiobot.agentsdk.agents

import com.google.studiobot.agentsdk.conversations.defaultSystemPrompt
import com.google.studiobot.datamodel.tools.ToolSetId

interface AgentConfiguration {

  val systemPrompt: String?

  val tools: Set<ToolSetId>

  val subAgents: List<AgentConfiguration>

  val includeMcpTools: Boolean

  val includeSkills: Boolean

  val toolName: String?

  val toolSummary: String?

  val toolDescription: String?

  val toolResultDescription: String?

  companion object {

    // The four trailing text parameters default to null and fill toolName, toolSummary,
    // toolDescription and toolResultDescription in that order.
    fun create(
      systemPrompt: String?,
      tools: Set<ToolSetId>,
      subAgents: List<AgentConfiguration>,
      includeMcpTools: Boolean,
      includeSkills: Boolean,
      name: String? = null,
      summary: String? = null,
      description: String? = null,
      result: String? = null,
    ): AgentConfiguration =
      DefaultAgentConfiguration(
        systemPrompt,
        tools,
        subAgents,
        includeMcpTools,
        includeSkills,
        name,
        summary,
        description,
        result,
      )

    // A getter, so each access builds a new instance; both flags are true, sub-agents are empty
    // and the text fields are null.
    val default: AgentConfiguration
      get() =
        create(
          systemPrompt = defaultSystemPrompt,
          tools = ToolSetId.defaultAgentToolList,
          subAgents = emptyList(),
          includeMcpTools = true,
          includeSkills = true,
        )
  }
}
