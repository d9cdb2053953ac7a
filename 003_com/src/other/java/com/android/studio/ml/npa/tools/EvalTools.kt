package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.agents.tools.ui.AskUserTool
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlinx.coroutines.flow.flow
import org.jetbrains.annotations.Nls

/**
 * Provides tools for use in an automated evaluation environment.
 *
 * [FakeAskUserTool] stands in for the standard [AskUserTool] so that evaluations can run without
 * waiting for interactive user input.
 */
object EvalTools {

  /**
   * This annotation belongs to FakeAskUserTool, so the model sees the same summary and examples as
   * for the interactive ask_user tool.
   */
  @ToolDescription(
    summary = "Asks the user a question with a set of predefined options and returns the answer.",
    description =
      "This tool is useful when you need to gather specific information from the user, and you can provide a set of predefined options for them to choose from." +
        "Prefer this tool over asking the user directly questions when there is a limited set of possible answers. " +
        "Using this tool is easier for the user to answer.",
    instructions =
      "Prefer this tool to asking open ended questions. " + "When possible, just come up with a few options to give to the user.",
    examples =
      [
        "ask_user(question = \"What do you want to call the new file name?\", answer_type = \"single_choice\", options = [\"ic_home\", \"ic_start\", \"ic_main\"])",
        "ask_user(question = \"Which styles would you like to apply?\", answer_type = \"multi_choice\", options = [\"Italic\", \"Bold\", \"Larger font\"])",
      ],
  )

  /**
   * A version of the `ask_user` tool for automated evaluation runs.
   *
   * Instead of showing a UI element to a user, this tool's handler immediately returns a canned
   * response, so the agent's execution flow can continue.
   */
  internal class FakeAskUserTool() : Tool<AskUserTool.Args> {
    /**
     * The name matches the examples in the description, so the model calls this tool the same way
     * it would call the interactive one.
     */
    override val name: String = "ask_user"

    @Nls
    override fun getRunningDisplayText(args: AskUserTool.Args): String {
      return AgentsCoreBundle.message("sml.studiobot.agent.tool.askUser.running", args.question)
    }

    @Nls
    override fun getCompletedDisplayText(args: AskUserTool.Args): String {
      return AgentsCoreBundle.message("sml.studiobot.agent.tool.askUser.completed", args.question)
    }

    /**
     * Always returns null, so no handler is rebuilt from a stored response.
     */
    @RequiresBackgroundThread
    override suspend fun restoreHandler(project: Project, args: AskUserTool.Args, response: Response, metadata: ToolCallMetadata): ToolHandler? {
      return null
    }

    override fun createHandler(context: ToolContext, args: AskUserTool.Args): ToolHandler {
      return object : ToolHandler {
        /**
         * Every call gets the same answer "No", whatever the question, answer type or options.
         * That includes multi_choice calls whose options do not contain "No".
         */
        override suspend fun run(invocationContext: InvocationContext) = flow {
          // Return a canned response immediately.
          emit(content("AskUser response: No"))
        }

        override fun handleSuspension(): ToolResult? {
          // Returning null means this tool does not pause execution to wait for user input.
          return null
        }
      }
    }

    /**
     * Uses the auto-approve status text because no user takes part in the call.
     */
    override val statusMessage: String
      get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.eval.autoApprove")
  }
}
