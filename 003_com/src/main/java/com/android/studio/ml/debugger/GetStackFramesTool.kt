/*
 * Defines the agent tool that lists the stack frames of a thread in a paused session as a Json
 * string, and its example calls show the thread argument may be omitted. It has no ToolResult
 * annotation, so only the summary describes the output. createHandler builds the handler with
 * stackFramesHandler and passes both the project and that handler to handleWithPausedSession,
 * called as a plain function rather than as an extension on the project.
 */
package com.android.studio.ml.debugger

import com.android.studio.ml.SmlBundle
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Gets all stack frames from a paused debugger session as a Json string.",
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
  examples =
    [
      "get_stack_frames(thread = { name=main, group=main, id=1, state=RUNNING })",
      "get_stack_frames()",
    ],
)
internal class GetStackFramesTool : Tool<GetStackFramesArgs> {
  /**
   * The example calls above use this string as the tool name.
   */
  override val name: String = "get_stack_frames"

  /**
   * Both texts are fixed, so the chosen thread is not shown while the tool runs or after it
   * completes.
   */
  @Nls
  override fun getRunningDisplayText(args: GetStackFramesArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.stackFrames.running")

  @Nls
  override fun getCompletedDisplayText(args: GetStackFramesArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.stackFrames.completed")

  override fun createHandler(context: ToolContext, args: GetStackFramesArgs): ToolHandler =
    handleWithPausedSession(context.project, args.stackFramesHandler())
}
