package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.argKlass
import com.google.aiplugin.agents.tools.toPromptFunctionParamType
import kotlin.reflect.full.primaryConstructor
import kotlinx.coroutines.flow.Flow

/** Another agent that the model may call like a tool; its run's content goes into the caller's. */
interface AgentTool<Args> {
  val name: String

  val description: String

  fun createHandler(context: ToolContext, args: Args): AgentToolHandler

  /** This agent as a function offered to the model, with its Args class's parameters. */
  fun toPromptFunction(): Prompt.Function =
    Prompt.Function(
      name,
      description,
      argKlass.primaryConstructor?.parameters?.map { parameter ->
        Prompt.FunctionParameter(parameter.name!!, parameter.type.toPromptFunctionParamType(), description = "", !parameter.isOptional)
      } ?: listOf(),
    )
}

/** Runs one call of an [AgentTool]. */
interface AgentToolHandler {
  suspend fun run(invocationContext: InvocationContext): Flow<Content>
}
