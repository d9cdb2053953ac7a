/*
 * Declares the no-argument analyze_current_file tool, whose name and description are given to the
 * model; each call creates an AnalyzeCurrentFileToolHandler that does the work.
 */
package com.google.aiplugin.agents.tools.analyze

class AnalyzeCurrentFileTool : com.google.aiplugin.agents.Tool<com.google.aiplugin.agents.NoArgs> {
    override val name = "analyze_current_file"
    override val description = """Analyzes the currently open file in the editor for errors and warnings using IntelliJ's inspections.
Use this tool to identify coding issues, syntax errors, and other problems in your current file.
Returns a JSON array of objects containing error information:
- severity: The severity level of the issue (ERROR, WARNING, etc.)
- description: A description of the issue
- lineContent: The content of the line containing the issue
Returns an empty array ([]) if no issues are found.
Returns error if no file is currently open."""

    /**
     * The text is fixed because there are no arguments to show.
     */
    override fun getDisplayText(args: com.google.aiplugin.agents.NoArgs): String {
        return "Analyzed current file"
    }

    override fun createHandler(context: com.google.aiplugin.agents.tools.ToolContext, args: com.google.aiplugin.agents.NoArgs) = AnalyzeCurrentFileToolHandler(context, args)
}
