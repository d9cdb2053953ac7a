/*
 * Gives the model a tool named journey_step_status_tool that appends each reported step, with its
 * thought, sub-action, observation and status, to the step list of the Action it was built with.
 * JourneyExecutionAgent reads that list and reruns the device sub-agent while new steps keep
 * arriving and the newest one is Incomplete.
 */
package com.android.studio.ml.ablue

import androidx.compose.runtime.internal.StabilityInferred
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import org.jetbrains.annotations.Nls

@StabilityInferred(parameters = 0)
@ToolDescription(
  summary = "Report the status of a single step.",
  description = "Reports the status of a single step within a larger task.",
  examples =
    """
journey_step_status_tool(
thought = "I need to find the submit button to complete the form.",
subAction = "I scrolled down the page.",
observation = "The 'Submit' button is now visible at the bottom of the screen.",
status = "IN_PROGRESS")
"""
)
class JourneyStepReportingTool(val action: Action) : Tool<JourneyStepReportingToolArg> {
    @Nls override fun getRunningDisplayText(args: JourneyStepReportingToolArg): String = "Reporting action."
    @Nls override fun getCompletedDisplayText(args: JourneyStepReportingToolArg): String = "Reported action."

    override val name = "journey_step_status_tool"
    override fun createHandler(context: ToolContext, args: JourneyStepReportingToolArg): ToolHandler = object : ToolHandler {
        override suspend fun handle(): Response {
            // Each call appends exactly one entry with no duplicate or ordering check, so
            // reporting the same step twice stores it twice.
            action.steps.add(Step(args.thought, args.subAction, args.observation, args.status))
            return Response.success("Step status saved. You may continue next step.")
        }
    }
}
