/*
 * Stores each constructor value unchanged as the matching AgentConfiguration property; being
 * internal, it is reached from other modules through AgentConfiguration.create.
 */
package com.google.studiobot.agentsdk.agents

import com.google.studiobot.datamodel.tools.ToolSetId

internal class DefaultAgentConfiguration(
  override val systemPrompt: String?,
  override val tools: Set<ToolSetId>,
  override val subAgents: List<AgentConfiguration>,
  override val includeMcpTools: Boolean,
  override val includeSkills: Boolean,
  override val toolName: String?,
  override val toolSummary: String?,
  override val toolDescription: String?,
  override val toolResultDescription: String?,
) : AgentConfiguration
