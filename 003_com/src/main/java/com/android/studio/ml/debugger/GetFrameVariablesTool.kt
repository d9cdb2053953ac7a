/*
 * Defines the agent tool that returns the variables of one stack frame, with shallow values, as a
 * Json string. The annotations give the usage texts and examples, in which thread and frameIndex
 * are each optional. They also give a sample result listing name and value for each variable, plus
 * type and id for objects. createHandler turns the arguments into a handler through
 * frameVariablesHandler and passes it to the project's handleWithPausedSession, the same route the
 * expression tool takes.
 */
package com.android.studio.ml.debugger

import com.android.studio.ml.SmlBundle
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Gets the contents of the debugger Variables panel in a Json string.",
  description =
    """
      Returns a Json string representing the variables of the specified frame and their shallow
      values.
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
  examples =
    [
      "get_frame_variables()",
      "get_frame_variables(thread = { name=main, group=main, id=1, state=RUNNING }, frameIndex =" +
        " 4)",
      "get_frame_variables(thread = { name=main, group=main, id=1, state=RUNNING })",
      "get_frame_variables(frameIndex = 4)",
    ],
)
/**
 * The sample shows that null and string values come back as text, with strings keeping their
 * quotes, and only object values carry type and id.
 */
@ToolResult(
  description =
    """
    [
      {
        "name": "this",
        "value": "com.example.app.MainActivity@71a158f",
        "type": "MainActivity",
        "id": 30211
      },
      {
        "name": "savedInstanceState",
        "value": "null"
      },
      {
        "name": "s",
        "value": "\"Hello\""
      },
      {
        "name": "foo",
        "value": "Foo(i\u003d1)",
        "type": "Foo",
        "id": 30213
      }
    ]
  """
)
internal class GetFrameVariablesTool : Tool<GetFrameVariablesArgs> {
  override val name: String = "get_frame_variables"

  // These overrides leave out the String return type, which is inferred from SmlBundle.message.
  // Neither text uses the arguments, so the chosen thread and frame do not appear in the progress
  // texts.
  @Nls
  override fun getRunningDisplayText(args: GetFrameVariablesArgs) =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.frameVars.running")

  @Nls
  override fun getCompletedDisplayText(args: GetFrameVariablesArgs) =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.frameVars.completed")

  override fun createHandler(context: ToolContext, args: GetFrameVariablesArgs): ToolHandler =
    context.project.handleWithPausedSession(args.frameVariablesHandler())
}
