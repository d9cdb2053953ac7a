/*
 * Holds the replace-text tool's name and the description text that ReplaceTextTool exposes,
 * covering its parameters, usage rules and the responses it promises.
 */
package com.google.aiplugin.agents.tools.write

/**
 * Returned as the tool's name by ReplaceTextTool, so changing it renames the tool for anything
 * that looks it up by name.
 */
const val REPLACE_TEXT_TOOL_NAME = "replace_text"

/**
 * In a raw string escapes stay literal, so the template expression is how an extra newline gets in
 * before the parameter list. The response strings listed here are what the prompt promises, so
 * they must stay in step with what the handlers return.
 */
val REPLACE_TEXT_PROMPT =
  """Replaces specific text occurrences in a file with new text.
Use this tool to make targeted changes without replacing the entire file content.
Use this method if the file is large and the change is smaller than the old text.
Prioritize this tool among other editing tools. It's more efficient and granular in the most of cases.
${"\n" }
Requires three parameters:
- absolutePath: The path to the target file
- oldText: The text to be replaced. MUST be the exact literal text to replace (including all whitespace, indentation, newlines, and surrounding code etc.).
- newText: The replacement text. MUST be the exact literal text to replace `oldText` with (also including all whitespace, indentation, newlines, and surrounding code etc.).

NEVER escape `oldText` or `newText`, that would break the exact literal text requirement.

If you intend to only replace one instance of the text in the file, you must include at least 3 lines of context BEFORE and AFTER the target text, matching whitespace and indentation precisely. If this string matches multiple locations, or does not match exactly, the tool will not work correctly.
If you intend to replace multiple instances of the same text in the file, this context may not be necessary.

Returns one of these responses:
- "ok" when replacement happened
- error "file not found" if the file doesn't exist
- error "file not in project" if the file is not in the project
- error "could not get document" if the file content cannot be accessed
- error "no occurrences found" if the old text was not found in the file
- error "file blocked by aiexclude" if the file is blocked by a .aiexclude file in the project
Note: Automatically saves the file after modification"""
