/*
 * Exposes an agent tool that places a line breakpoint at a given file and line and, when a
 * condition string is supplied, attaches it as the breakpoint's condition. createHandler builds a
 * handler whose tryHandle runs addBreakpoint with the tool arguments and returns a confirmation
 * naming the file and line. The display-text methods supply the timeline messages shown while the
 * tool runs and after it completes. The breakpoint comes from the shared addLineBreakpoint helper,
 * and the condition's language comes from getLanguage, both called with the same fileName.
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
import com.intellij.xdebugger.evaluation.EvaluationMode

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.annotations.Nls

/**
 * Adds a breakpoint at a specified file and line.
 */
@StabilityInferred(parameters = 1)
@ToolDescription(
  summary = "Adds a breakpoint at a specified file and line",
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
  examples = ["""add_line_breakpoint(fileName="/src/com/app/MainActivity.kt", lineNumber=10)"""]
)
class AddLineBreakpointTool : Tool<AddLineBreakpointArgs> {
  /**
   * Agents call the tool by this identifier, which matches add_line_breakpoint in the tool listing
   * and the example.
   */
  override val name = "add_line_breakpoint"

  override fun createHandler(context: ToolContext, args: AddLineBreakpointArgs): ToolHandler {
    // Each call builds a fresh handler that captures this context and these args; the work runs in
    // tryHandle, a suspend function, because addBreakpoint switches to the EDT.
    return object : ExceptionAwareHandler() {
      override suspend fun tryHandle(): String {
        addBreakpoint(context.project, args.fileName, args.lineNumber, args.condition)
        // The reply echoes the path exactly as given, e.g. /src/com/app/MainActivity.kt:10, while
        // the display texts show only the file's base name.
        return "Added a breakpoint at ${args.fileName}:${args.lineNumber}"
      }
    }
  }

  @Nls
  override fun getRunningDisplayText(args: AddLineBreakpointArgs) =
    SmlBundle.message(
      "sml.studiobot.timeline.agent.tool.addLineBreakpoint.running",
      File(args.fileName).name,
      args.lineNumber,
    )

  @Nls
  override fun getCompletedDisplayText(args: AddLineBreakpointArgs) =
    SmlBundle.message(
      "sml.studiobot.timeline.agent.tool.addLineBreakpoint.completed",
      File(args.fileName).name,
      args.lineNumber,
    )

  /**
   * An empty condition leaves the breakpoint unconditional. Otherwise the condition text is parsed
   * as an expression in the language derived from the file name and then set on the breakpoint.
   */
  private suspend fun addBreakpoint(project: Project, fileName: String, lineNumber: Int, condition: String) {
    val breakpoint = addLineBreakpoint(project, fileName, lineNumber)
    if (condition.isNotEmpty()) {
      val language: Language = getLanguage(fileName)
      // createExpression gets a null custom info and EXPRESSION mode, so the condition is treated
      // as a single expression rather than a code fragment.
      val c = XDebuggerUtil.getInstance().createExpression(condition, language, null, EvaluationMode.EXPRESSION)
      // Breakpoint properties are changed on the EDT
      withContext(Dispatchers.EDT) { breakpoint.conditionExpression = c }
    }
  }
}
