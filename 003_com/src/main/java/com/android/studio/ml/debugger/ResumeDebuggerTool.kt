/*
 * Exposes debugger_resume, a no-argument agent tool that asks a paused debugger session to
 * continue. Like get_threads, it builds its handler through handleWithPausedSession, here with
 * resumeDebuggerBody. The annotations give the paused precondition and a confirmation-style
 * result.
 */
package com.android.studio.ml.debugger

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.SmlBundle
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Resume a paused debugger",
  description = """
      Issues a Resume command to a debugger session. The debugger session must be in a paused state.
    """,
  instructions = """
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
  examples = ["""debugger_resume()"""]
)
@ToolResult(description = """Returns confirmation that the step command was sent""")
@StabilityInferred(parameters = 1)
class ResumeDebuggerTool : Tool<NoArgs> {
  /**
   * Tool identifier; it matches debugger_resume in the instructions list and in the example call.
   */
  override val name: String = "debugger_resume"

  /**
   * Display texts come from fixed SmlBundle keys and ignore the empty NoArgs.
   */
  @Nls
  override fun getRunningDisplayText(args: NoArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.resumeDebugger.running")

  @Nls
  override fun getCompletedDisplayText(args: NoArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.resumeDebugger.completed")

  /**
   * resumeDebuggerBody() is evaluated when the handler is created and is passed with the project
   * to handleWithPausedSession. That matches the paused precondition in the description.
   */
  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler =
    handleWithPausedSession(context.project, resumeDebuggerBody())
}
