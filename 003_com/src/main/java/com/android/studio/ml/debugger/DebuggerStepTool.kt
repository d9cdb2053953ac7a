/*
 * Exposes an agent tool that sends a step-into, step-over or step-out command to a paused debugger
 * session. createHandler passes a lambda to handleWithPausedSession, which supplies the session.
 * The lambda issues the step that matches args.type and returns a message with the command and the
 * session's current position. The display-text methods put args.type into the running and
 * completed timeline messages.
 */
package com.android.studio.ml.debugger

import androidx.compose.runtime.internal.StabilityInferred

import com.android.studio.ml.SmlBundle
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult

import org.jetbrains.annotations.Nls

/**
 * Issues a step command to a XDebugSession.
 *
 * Will fail if there are no paused sessions.
 */
@StabilityInferred(parameters = 1)
@ToolDescription(
  summary = "Issue a Step command to a paused debugger",
  description =
    """
      A Step command can be STEP_INTO, STEP_OVER or STEP_OUT_OF and can only be issued when a
      debugger is in a Paused state.
    """,
  instructions =
    """
      This tool is part of a group of tools allowing interaction with the debugger. The available
      tools are:
        add_line_breakpoint:  Add a breakpoint at a line for code.
        add_log_breakpoint: Add a non-suspending breakpoint that logs a message.
        debugger_pause: Pause a running session.
        debugger_resume: Resume a paused session.
        debugger_step Step through the code.
        deploy:  Start the debugger by deploying in debug mode.
        evaluate_expression: Evaluate an expression.
        get_debugger_state:  Check if the debugger is running, paused or not-started.
        get_frame_variables: Get the variables in a frame.
        get_stack_frames: Get a list of stack frames of a thread in a paused session.
        get_threads: Get a list of threads in a paused session.
        remove_line_breakpoint:  Remove a breakpoint.
    """,
  examples = arrayOf("debugger_step(type=STEP_INTO)", "debugger_step(type=STEP_OVER)", "debugger_step(type=STEP_OUT_OF)"),
)
/**
 * The result description refers to the string that the handler lambda builds as its last
 * expression.
 */
@ToolResult(
  description =
    """
      Returns confirmation that the step command was sent and includes the current source position
    """,
)
class DebuggerStepTool : Tool<DebuggerStepArgs> {
  // Agents call the tool by this identifier, which matches debugger_step in the examples and the
  // tool listing.
  override val name = "debugger_step"

  // The when compares the string form of args.type, so each branch relies on toString producing
  // exactly STEP_INTO, STEP_OVER or STEP_OUT_OF. stepOver receives false for ignoring breakpoints,
  // so breakpoints inside stepped-over calls still stop execution. The returned text reads
  // currentPosition right after the command has been issued.
  override fun createHandler(context: ToolContext, args: DebuggerStepArgs) =
    handleWithPausedSession(context.project) { session ->
      when (args.type.toString()) {
        "STEP_INTO" -> session.stepInto()
        "STEP_OVER" -> session.stepOver(false)
        "STEP_OUT_OF" -> session.stepOut()
      }
      "Sent ${args.type} command. Current position: ${session.currentPosition}"
    }

  // The raw args.type value fills the message, so a step-over run is shown with STEP_OVER.
  @Nls
  override fun getRunningDisplayText(args: DebuggerStepArgs) =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.debugStep.running", args.type)

  // The completed text uses the same type value as the running text, which keeps the two timeline
  // entries consistent.
  @Nls
  override fun getCompletedDisplayText(args: DebuggerStepArgs) =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.debugStep.completed", args.type)
}
