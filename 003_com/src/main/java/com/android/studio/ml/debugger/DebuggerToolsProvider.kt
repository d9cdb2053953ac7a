/*
 * Supplies the debugger tool set to the agent framework, gated by a Studio flag: when the flag is
 * on, getToolSets returns one static set holding eleven debugger tool instances, and otherwise it
 * returns no sets.
 */
package com.android.studio.ml.debugger

import com.android.tools.idea.flags.StudioFlags
import com.google.aiplugin.agents.StaticToolSet
import com.google.aiplugin.agents.ToolSet
import com.google.aiplugin.agents.ToolSetId
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.project.Project

internal class DebuggerToolsProvider : ToolsProvider {
  override fun getToolSets(project: Project?): List<ToolSet> {
    // The flag is read on every call and the project argument is ignored, so the result depends
    // only on the flag's current value, and each enabled call builds new tool instances.
    when (StudioFlags.GEMINI_DEBUGGER_TOOLS_ENABLED.get()) {
      true -> {
        return listOf(
          StaticToolSet(
            ToolSetId.DEBUGGER,
            listOf(
              AddLineBreakpointTool(),
              AddLogBreakpointTool(),
              DebuggerStepTool(),
              EvaluateExpressionTool(),
              GetDebuggerStateTool(),
              GetFrameVariablesTool(),
              GetStackFramesTool(),
              GetThreadsTool(),
              PauseDebuggerTool(),
              RemoveLineBreakpointTool(),
              ResumeDebuggerTool(),
            ),
          )
        )
      }
      false -> {
        return emptyList()
      }
    }
  }
}
