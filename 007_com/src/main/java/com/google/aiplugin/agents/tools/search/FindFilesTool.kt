/*
 * Defines the find_files tool. It explains to the model how to search project files by name
 * fragment and hands each request to a FindFilesHandler. A single result cap feeds both the
 * description text and the handler, so the limit the model is told about is the same value the
 * handler receives.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext

class FindFilesTool : Tool<FindFilesArgs> {

    /**
     * Both the description and createHandler read this value, so changing it updates the
     * advertised limit and the handler's limit together.
     */
    private val maxResults = 100

    override val name: String = "find_files"

    /**
     * maxResults is interpolated before trimIndent runs, so the model sees the actual number, here
     * 100.
     */
    override val description: String = """
        find_files returns the absolute path to files given the file name or a part of the file path.
        Searches for all files in the project whose names contain the specified string (case-insensitive).
        Requires a query parameter that specifies the file name or part of its path.
        Returns a JSON array of objects containing the full paths that match the query.
        - path: Absolute path
        - type: Optional field, set to "directory" if the path corresponds to a directory.
        Returns an empty array ([]) if no matching files are found.
        The maximum number of results is $maxResults. Attempt a more specific query if this limit is reached.
        Note: Only searches through files within the project, excluding libraries and external dependencies.
    """.trimIndent()

    /**
     * Each call builds a fresh handler for one set of arguments and passes it the shared cap.
     */
    override fun createHandler(context: ToolContext, args: FindFilesArgs): FindFilesHandler {
        return FindFilesHandler(context, args, maxResults)
    }

    override fun getDisplayText(args: FindFilesArgs): String {
        return "Searched for files matching ${args.query}"
    }

}
