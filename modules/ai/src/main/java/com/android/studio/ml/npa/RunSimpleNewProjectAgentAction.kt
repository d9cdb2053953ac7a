package com.android.studio.ml.npa

import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.project.Project

/** Runs the simple new-project agent (a coder agent with a product design sub-agent) on the app the user asks for. */
class RunSimpleNewProjectAgentAction : RunNewProjectAgentAction() {
  override fun createAgent(project: Project, userRequest: String): Agent =
    SimpleNewProjectAgent(userRequest, ToolsProvider.getTools(project))
}
