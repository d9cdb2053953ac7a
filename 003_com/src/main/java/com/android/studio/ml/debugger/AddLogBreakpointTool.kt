/*
 * Exposes an agent tool that places a line breakpoint which does not stop execution but logs a hit
 * message and, optionally, the value of an expression. The handler from createHandler calls
 * addLogBreakpoint with the arguments and returns a confirmation. The running and completed
 * display texts show the file's base name and the line. addLogBreakpoint gets the breakpoint from
 * the shared addLineBreakpoint helper, builds the optional expression before switching threads,
 * and then changes all three breakpoint properties in one EDT block.
 */
package com.android.studio.ml.debugger

import androidx.compose.runtime.internal.StabilityInferred

import com.android.studio.ml.SmlBundle
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.intellij.lang.Language
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.evaluation.EvaluationMode

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.annotations.Nls

/**
 * Adds a non-suspending breakpoint that logs a message.
 */
@StabilityInferred(parameters = 1)
@ToolDescription(
  summary = "Adds a non-suspending breakpoint that logs the position and optionally an expression",
  instructions =
    """
      This tool adds a non-suspending breakpoint that logs a message when hit.
      It will always log the position (breakpoint hit message).
      If logExpression is provided, it will also evaluate and log that expression.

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
  examples = ["""add_log_breakpoint(fileName="/src/com/app/MainActivity.kt", lineNumber=10, logExpression="i")"""]
)
class AddLogBreakpointTool : Tool<AddLogBreakpointArgs> {
  /**
   * Agents call the tool by this identifier, which matches add_log_breakpoint in the tool listing
   * and the example.
   */
  override val name = "add_log_breakpoint"

  override fun createHandler(context: ToolContext, args: AddLogBreakpointArgs): ToolHandler {
    return object : ExceptionAwareHandler() {
      override suspend fun tryHandle(): String {
        // The log expression string is passed as given; whether it is empty decides if an
        // expression object is built at all.
        addLogBreakpoint(context.project, args.fileName, args.lineNumber, args.logExpression)
        return "Added a log breakpoint at ${args.fileName}:${args.lineNumber}"
      }
    }
  }

  @Nls
  override fun getRunningDisplayText(args: AddLogBreakpointArgs) =
    SmlBundle.message(
      "sml.studiobot.timeline.agent.tool.addLogBreakpoint.running",
      File(args.fileName).name,
      args.lineNumber,
    )

  @Nls
  override fun getCompletedDisplayText(args: AddLogBreakpointArgs) =
    SmlBundle.message(
      "sml.studiobot.timeline.agent.tool.addLogBreakpoint.completed",
      File(args.fileName).name,
      args.lineNumber,
    )

  private suspend fun addLogBreakpoint(project: Project, fileName: String, lineNumber: Int, logExpression: String) {
    val breakpoint = addLineBreakpoint(project, fileName, lineNumber)
    val expression =
      if (logExpression.isEmpty()) {
        null
      } else {
        // The expression is parsed in the language derived from the file name, so the same text is
        // read according to the source file's language.
        val language: Language = getLanguage(fileName)
        XDebuggerUtil
          .getInstance()
          .createExpression(logExpression, language, null, EvaluationMode.EXPRESSION)
      }
    // Turn the breakpoint into a non-suspending logging one on the EDT
    withContext(Dispatchers.EDT) {
      // SuspendPolicy.NONE means that hitting this breakpoint suspends no thread, and the program
      // keeps running.
      breakpoint.suspendPolicy = SuspendPolicy.NONE
      // Enabling the log message is what makes each hit log the position, whether or not an
      // expression is set.
      breakpoint.isLogMessage = true
      // When no expression was given, this assigns null, which removes any log expression
      // previously set on the breakpoint.
      breakpoint.logExpressionObject = expression
    }
  }
}
