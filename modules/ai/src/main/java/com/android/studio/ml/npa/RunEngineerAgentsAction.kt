package com.android.studio.ml.npa

import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.project.Project

/** Runs the engineer agents (the coder agent, with the critic agent as its sub-agent) on the app the user asks for. */
class RunEngineerAgentsAction : RunNewProjectAgentAction() {
  override fun createAgent(project: Project, userRequest: String): Agent = EngineerAgents(ToolsProvider.getTools(project))
}
