/*
 * Defines the read_url tool. It describes itself to the model, builds a live handler from a tool
 * context for each new request, and rebuilds a handler from a stored response along with whether
 * that read was approved.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project

class ReadUrlTool : Tool<ReadUrlArgs> {

    override val name: String = "read_url"
    /**
     * Tells the model that each read needs user approval, and that it should not retry a URL after
     * a denial.
     */
    override val description: String = """
        Retrieve the contents of the given URL.
        Each time you request to read a URL, the user has to approve it. The user may deny a request,
        in which case you should not try reading the same URL again""".trimIndent()

    override fun getDisplayText(args: ReadUrlArgs): String {
        return "Read URL: ${args.url}"
    }

    override fun createHandler(context: ToolContext, args: ReadUrlArgs): ToolHandler {
        return ReadUrlHandlerImpl(context, args)
    }

    /**
     * A null status makes the safe-call comparison null, which is not false. So both a missing
     * status and a status such as "Error: denied" are restored as not approved.
     */
    override fun restoreHandler(project: Project, args: ReadUrlArgs, response: Response): ToolHandler? {
        // A present status without the error prefix counts as an approved read.
        val approved = response.status?.startsWith("Error: ") == false
        return RestoredReadUrlHandler(args, approved)
    }
}
