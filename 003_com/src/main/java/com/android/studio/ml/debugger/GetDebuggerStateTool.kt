/*
 * Defines the agent tool that reports whether the debugger is running, paused or not started, and
 * it takes no arguments. Its annotations describe the tool and give a sample result in which a
 * paused state also lists each thread with its frames and names the active thread. Unlike the
 * evaluation and variable tools, createHandler does not pass its handler through
 * handleWithPausedSession. It takes the state handler straight from the tool context, since the
 * answer must also cover the running and not-started cases.
 */
package com.android.studio.ml.debugger

import com.android.studio.ml.SmlBundle
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import org.jetbrains.annotations.Nls

/**
 * examples is empty, and the NoArgs type means a call takes no parameters.
 */
@ToolDescription(
  summary = "Gets the State of The Debugger.",
  description =
    """
      Reports if the debugger is running, paused or not-started.
      If the debugger is paused, the response will also contain the state of the threads in the app.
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
  examples = [],
)
/**
 * In the sample, threads is itself an object holding a threads list and activeThread, and each
 * thread entry pairs a thread record with its frames, where each frame gives file, line, type and
 * method.
 */
@ToolResult(
  description =
    """
  The state of the debugger for example:
    {
      "state": "PAUSED",
      "threads": {
        "threads": [
          {
            "thread": {
              "name": "main",
              "group": "main",
              "id": 1,
              "state": "RUNNING"
            },
            "frames": [
              {
                "file": "MainActivity.kt",
                "line": 43,
                "type": "com.example.app.MainActivity",
                "method": "onCreate"
              },
              ...
            ]
          },
          ...
        ],
        "activeThread": {
          "name": "main",
          "group": "main",
          "id": 1,
          "state": "RUNNING"
        }
      }
    }
  """
)
internal class GetDebuggerStateTool : Tool<NoArgs> {
  override val name: String = "get_debugger_state"

  // Both display texts are fixed messages, because there are no arguments to fill them.
  @Nls
  override fun getRunningDisplayText(args: NoArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.debuggerState.running")

  @Nls
  override fun getCompletedDisplayText(args: NoArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.debuggerState.completed")

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler =
    context.debuggerStateHandler()
}
