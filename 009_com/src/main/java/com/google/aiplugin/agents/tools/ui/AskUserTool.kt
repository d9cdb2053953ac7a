/*
 * Defines the "ask_user" agent tool, which puts a question with predefined options to the user and
 * returns their choice. createHandler delegates to a provider function. The public no-arg
 * constructor supplies a provider that builds AskUserToolHandlerImpl from the args, while tests
 * can inject another provider through the companion factory. restoreHandler rebuilds a finished
 * handler from a saved response by parsing its JSON as an Answered state and replaying those
 * answers.
 */
package com.google.aiplugin.agents.tools.ui

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.TestOnly

@ToolDescription(
  summary = "Asks the user a question with a set of predefined options and returns the answer.",
  description =
    "This tool is useful when you need to gather specific information from the user, and you can" +
      " provide a set of predefined options for them to choose from." +
      "Prefer this tool over asking the user directly questions when there is a limited set of possible" +
      " answers. Using this tool is easier for the user to answer.",
  instructions =
    "Prefer this tool to asking open ended questions. When possible, just come up with a few options" +
      " to give to the user.",
  examples =
    [
      "ask_user(question = \"What do you want to call the new file name?\", answer_type =" +
        " \"single_choice\", options = [\"ic_home\", \"ic_start\", \"ic_main\"])",
      "ask_user(question = \"Which styles would you like to apply?\", answer_type =" +
        " \"multi_choice\", options = [\"Italic\", \"Bold\", \"Larger font\"])",
    ],
)
class AskUserTool
/**
 * Private so that a provider can only come from the no-arg constructor or the test factory.
 */
private constructor(
  private val askUserToolHandlerProvider: (ToolContext, Args) -> ToolHandler
) : Tool<AskUserTool.Args> {
  companion object {
    @TestOnly
    fun createAskUserToolForTest(
      askUserToolHandlerProvider: (ToolContext, Args) -> ToolHandler
    ): AskUserTool {
      return AskUserTool(askUserToolHandlerProvider)
    }
  }

  // The default provider ignores the context. AskUserToolHandlerImpl throws
  // IllegalArgumentException for any answer_type other than "single_choice" or "multi_choice", so
  // createHandler fails on such args.
  constructor() : this({ _, args -> AskUserToolHandlerImpl(args) })

  // Arguments the model supplies; answer_type is matched literally against the two strings above.
  @Serializable
  data class Args(
    @ToolArgument(description = "The question to ask the user.") val question: String,
    @ToolArgument(
      description =
        "The type of answer expected from the user. Can be 'single_choice' or 'multi_choice'."
    )
    val answer_type: String,
    @ToolArgument(description = "A list of options for the user to choose from.")
    val options: List<String>,
  )

  override val name: String
    get() = "ask_user"

  override fun getRunningDisplayText(args: Args): String {
    return "Asking the user \"${args.question}\""
  }

  override fun getCompletedDisplayText(args: Args): String {
    return "Asked the user \"${args.question}\""
  }

  override fun createHandler(context: ToolContext, args: Args): ToolHandler {
    return askUserToolHandlerProvider(context, args)
  }

  override suspend fun restoreHandler(
    project: Project,
    args: Args,
    response: Response,
    metadata: ToolCallMetadata,
  ): ToolHandler? {
    // Restores the answered state saved in the response; unparsable state yields no handler.
    val savedState =
      try {
        // Uses status if present, else error. This is the JSON that handle() writes, for example
        // {"answers":["Bold"]}. Gson returns null for a null input.
        Gson().fromJson(response.status ?: response.error, AskUserToolState.Answered::class.java)
      } catch (t: JsonSyntaxException) {
        Logger.getInstance(AskUserTool::class.java).warn(t)
        return null
      }
    // Covers a null parse and JSON without an answers field, since Gson can leave the non-null
    // Kotlin property null.
    if (savedState?.answers == null) return null

    val handler = AskUserToolHandlerImpl(args)
    // The handler starts in WaitingAnswer, so the saved answers must be submitted before it is
    // returned; otherwise handle() would suspend waiting for the user again.
    handler.onOptionsSubmit(savedState.answers)
    return handler
  }

  // Shown while handle() is suspended waiting for input.
  override val statusMessage: String = "Waiting for your answer..."
}
