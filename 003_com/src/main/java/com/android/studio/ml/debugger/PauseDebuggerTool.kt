/*
 * Exposes debugger_pause, a no-argument agent tool that asks a running debugger session to pause.
 * createHandler passes the project and pauseDebuggerBody to handleWithRunningSession. It is the
 * only tool in this group built on the running-session helper; get_threads and debugger_resume use
 * the paused one. The annotations describe the request and a thread JSON result.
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

/**
 * The running-state precondition in this description corresponds to the running-session helper
 * used in createHandler, so the two have to change together.
 */
@ToolDescription(
  summary = "Pause a running debugger",
  description = """
      Issues a Pause command to a debugger session. The debugger session must be in a running state.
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
  examples = ["""debugger_pause()"""]
)
/**
 * The sample result is the same thread JSON that get_threads documents, with state PAUSED at the
 * top level.
 */
@ToolResult(
  description = """
      A Json string representing the app threads, for example:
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
@StabilityInferred(parameters = 1)
class PauseDebuggerTool : Tool<NoArgs> {
  // Tool identifier; it matches debugger_pause in the instructions list and in the example call.
  override val name: String = "debugger_pause"

  // Display texts come from fixed SmlBundle keys; args is unused because NoArgs carries no values.
  @Nls
  override fun getRunningDisplayText(args: NoArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.pauseDebugger.running")

  @Nls
  override fun getCompletedDisplayText(args: NoArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.pauseDebugger.completed")

  // pauseDebuggerBody() is evaluated here, when the handler is created. Its result is passed with
  // the project to handleWithRunningSession.
  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler =
    handleWithRunningSession(context.project, pauseDebuggerBody())
}
