/*
 * Defines the agent tool that evaluates an expression in a debugger session, including assignments
 * such as "i = 5". The annotations hold the texts that describe the tool, show how to call it and
 * give the shape of its Json result. The class supplies the name the tool is called by, progress
 * texts built from the expression, and a handler. createHandler builds the evaluation handler from
 * the arguments and hands it to the project's handleWithPausedSession instead of returning it
 * directly.
 */
package com.android.studio.ml.debugger

import com.android.studio.ml.SmlBundle
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import org.jetbrains.annotations.Nls

/**
 * The examples show that thread and frameIndex may each be omitted, and that a thread is passed as
 * an object with name, group, id and state fields.
 */
@ToolDescription(
  summary = "Evaluates an expression in a debugger session",
  description =
    """
      The expression is evaluated in the context of the thread and frame specified by the arguments
      `thread` and `frameIndex`. The result is returned as a Json object.

      This tool can also be used to set values. For example, to set a variable named "i" to 5,
      evaluate the expression "i = 5"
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
      "evaluate_expression(expression = \"this\")",
      "evaluate_expression(expression = \"i = 5\")",
      "evaluate_expression(expression = \"list.size > maxSize\", thread = { name=main, group=main," +
        " id=1, state=RUNNING }, frameIndex = 4)",
      "evaluate_expression(expression = \"list.size > maxSize\", frameIndex = 4)",
      "evaluate_expression(expression = \"list.size > maxSize\", thread = { name=main, group=main," +
        " id=1, state=RUNNING }",
    ],
)
/**
 * In the sample result only the complex object carries type, id and children, while a literal has
 * just name and value, with string values keeping their quotes.
 */
@ToolResult(
  description =
    """
    A Json string representing the results of the evaluation, for example:
      Complex object:
        {
          "name": "foo",
          "value": "Foo(i=1)",
          "type": "Foo",
          "id": 30213,
          "children": [
            {
              "name": "i",
              "value": "1"
            }
          ]
        }
      A literal object:
        {
          "name": "s",
          "value": "\"Hello\""
        }
  """
)
internal class EvaluateExpressionTool : Tool<EvaluateExpressionArgs> {
  // The example calls above use this string as the tool name, so the two must match.
  override val name: String = "evaluate_expression"

  // The expression text is passed as the message argument, so the progress line shows what is
  // being evaluated.
  @Nls
  override fun getRunningDisplayText(args: EvaluateExpressionArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.evalExpression.running", args.expression)

  @Nls
  override fun getCompletedDisplayText(args: EvaluateExpressionArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.evalExpression.completed", args.expression)

  override fun createHandler(context: ToolContext, args: EvaluateExpressionArgs): ToolHandler =
    context.project.handleWithPausedSession(args.evaluateExpressionHandler())
}
