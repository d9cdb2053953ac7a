/*
 * Exposes get_threads, a no-argument agent tool that reports a debugger session's threads as
 * pretty-printed JSON. The framework takes display text from the two message methods and the
 * actual work from createHandler. createHandler passes the project and threadsBody to
 * handleWithPausedSession. The annotations say the session must be paused and show the shape of
 * the JSON returned.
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
import com.google.gson.GsonBuilder
import org.jetbrains.annotations.Nls

/**
 * The instructions list every debugger tool name, and the same list is repeated word for word in
 * each sibling tool. Renaming a tool means updating every copy of the list as well as that tool's
 * name value.
 */
@ToolDescription(
  summary = "Gets debugger session threads",
  description = """
      Gets a list of all threads from a debugger session. The debugger session must be in a paused
      state.
    """,
  instructions = """
      This tool can be used alongside tools that accept a DebuggerTool argument like
      get_stack_frames to specify a thread.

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
  examples = ["""get_threads()"""]
)
/**
 * The sample result has a top-level state and a threads object. That object holds one entry per
 * thread with its frames, plus the active thread.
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
    """,
)
@StabilityInferred(parameters = 1)
class GetThreadsTool : Tool<NoArgs> {

  // Identifier the agent calls the tool by; it matches the get_threads() example above.
  override val name: String = "get_threads"

  // Both display texts come from fixed SmlBundle keys and ignore args, because NoArgs carries no
  // values.
  @Nls
  override fun getRunningDisplayText(args: NoArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.getThreads.running")

  @Nls
  override fun getCompletedDisplayText(args: NoArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.getThreads.completed")

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
    // A new pretty-printing Gson is built for every handler and handed to threadsBody. Pretty
    // printing makes Gson emit indented, multi-line JSON rather than a single line.
    val gson = GsonBuilder().setPrettyPrinting().create()
    return handleWithPausedSession(context.project, threadsBody(gson))
  }
}
