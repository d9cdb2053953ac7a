/*
 * Exposes remove_line_breakpoint, an agent tool that deletes every line breakpoint at a given file
 * and one-based line. The handler runs removeBreakpoint inside an ExceptionAwareHandler.
 * removeBreakpoint resolves the file name through getVirtualFile and selects matching line
 * breakpoints from the project's breakpoint manager. It then removes them and returns a message
 * worded by how many were removed.
 */
package com.android.studio.ml.debugger

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.SmlBundle
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import java.io.File
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Removes a breakpoint at a specified file and line",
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
  examples = ["""remove_line_breakpoint(fileName="/src/com/app/MainActivity.kt", lineNumber=10)"""]
)
@StabilityInferred(parameters = 1)
class RemoveLineBreakpointTool : Tool<RemoveLineBreakpointArgs> {
  override val name: String = "remove_line_breakpoint"

  /**
   * Display text shows only the last path segment. For example, fileName
   * "/src/com/app/MainActivity.kt" with lineNumber 10 is shown as MainActivity.kt and 10.
   */
  @Nls
  override fun getRunningDisplayText(args: RemoveLineBreakpointArgs): String =
    SmlBundle.message(
      "sml.studiobot.timeline.agent.tool.removeLineBreakpoint.running",
      File(args.fileName).name,
      args.lineNumber,
    )

  @Nls
  override fun getCompletedDisplayText(args: RemoveLineBreakpointArgs): String =
    SmlBundle.message(
      "sml.studiobot.timeline.agent.tool.removeLineBreakpoint.completed",
      File(args.fileName).name,
      args.lineNumber,
    )

  override fun createHandler(
    context: ToolContext,
    args: RemoveLineBreakpointArgs,
  ): ToolHandler =
    object : ExceptionAwareHandler() {

      // removeBreakpoint runs inside tryHandle, so a missing file surfaces as the exception thrown
      // out of tryHandle.
      override suspend fun tryHandle(): String =
        removeBreakpoint(context.project, args.fileName, args.lineNumber)
    }

  private fun removeBreakpoint(project: Project, fileName: String, lineNumber: Int): String {
    // error() throws IllegalStateException when getVirtualFile returns null, so nothing is removed
    // for an unknown file.
    val virtualFile =
      getVirtualFile(project, fileName) ?: error("File '$fileName' not found in project")

    val breakpointManager = XDebuggerManager.getInstance(project).breakpointManager

    // Breakpoint lines are zero-based, the requested line number is one-based.
    val breakpoints =
      breakpointManager.allBreakpoints
        .filterIsInstance<XLineBreakpoint<*>>()
        .filter { breakpoint ->
          breakpoint.fileUrl == virtualFile.url && breakpoint.line == lineNumber - 1
        }

    for (breakpoint in breakpoints) {
      breakpointManager.removeBreakpoint(breakpoint)
    }

    // The wording follows the count: 0 reports none found, 1 reports a single removal, and 3 gives
    // "Removed 3 breakpoints at ...". The message echoes fileName exactly as given, not the short
    // name.
    return when (breakpoints.size) {
      0 -> "There is no breakpoint at $fileName:$lineNumber"
      1 -> "Removed the breakpoint at $fileName:$lineNumber"
      else -> "Removed ${breakpoints.size} breakpoints at $fileName:$lineNumber"
    }
  }
}
