/*
 * Serializable tool arguments for requesting a plan that breaks a project into tasks for named
 * agents.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/**
 * Only feedback has a default, so callers must always supply the description and agent list.
 */
@Serializable
data class SuggestNewPlanArgs(
    @ToolArgument("Overall project or feature to be broken down")
    val projectDescription: String,
    @ToolArgument("List of agent names to assign tasks to")
    val availableAgents: List<String>,
    @ToolArgument("Optional feedback to guide the plan generation. Relevant in case of replanning")
    val feedback: String = ""
)
