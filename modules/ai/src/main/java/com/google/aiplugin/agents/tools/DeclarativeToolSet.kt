/*
 * The tools list is built lazily by reflection: each member function of the subclass that carries
 * ToolFunction becomes a FunctionTool. A FunctionTool describes its function to the model by the
 * function's value parameters, leaving out any ToolContext one. When the tool runs, it maps the
 * model's arguments onto those parameters by name, puts in the context and the set itself as
 * receiver, and calls the function.
 */
package com.google.aiplugin.agents.tools

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolIcon
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.declaredMemberFunctions
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.jvm.isAccessible

/**
 * A set of tools declared as the [ToolFunction] member functions of a subclass; each is offered as the tool
 * "[prefix].name", whose arguments are the function's parameters by name.
 */
abstract class DeclarativeToolSet(private val prefix: String) {
  /**
   * declaredMemberFunctions takes only functions declared in the concrete subclass itself, not
   * those inherited from its superclasses.
   */
  val tools: List<DynamicTool> by lazy {
    this::class.declaredMemberFunctions.mapNotNull { function ->
      function.findAnnotation<ToolFunction>()?.let { FunctionTool(function, it) }
    }
  }

  private inner class FunctionTool(private val function: KFunction<*>, private val annotation: ToolFunction) : DynamicTool {
    override val name: String = "$prefix.${annotation.name}"

    override val description: String
      get() = annotation.description.trimIndent()

    override val icon: ToolIcon = BasicToolIcon.EXECUTE

    override fun getDisplayText(args: Map<String, Any?>): String = annotation.displayText.ifEmpty { name }

    override fun toPromptFunction(): Prompt.Function =
      Prompt.Function(
        name,
        description,
        function.parameters.filter { it.kind == KParameter.Kind.VALUE && it.type.classifier != ToolContext::class }.map {
          // A parameter without a default value is marked required; the model gets no description
          // for it.
          Prompt.FunctionParameter(it.name!!, it.type.toPromptFunctionParamType(), description = "", !it.isOptional)
        },
      )

    override fun createHandler(context: ToolContext, args: Map<String, Any?>): ToolHandler = object : ToolHandler {
      override suspend fun handle(): Response {
        val values = try {
          // A parameter with a default that the model left out is dropped from the map, so callBy
          // uses the default. For example, with f(path: String, limit: Int = 10) and args {path:
          // "a"}, the map holds path and the receiver, and limit stays 10.
          function.parameters.filter { it.kind == KParameter.Kind.VALUE }.filter { it.name in args || !it.isOptional }.associateWith {
            when {
              it.type.classifier == ToolContext::class -> context
              it.name !in args -> throw IllegalArgumentException("missing argument: ${it.name}")
              else -> castToType(args[it.name], it.type)
            }
          } + (function.instanceParameter!! to this@DeclarativeToolSet)
        } catch (e: IllegalArgumentException) {
          // Any IllegalArgumentException raised while building the map becomes a malformed-call
          // response to the model instead of an exception.
          return Response.error("Could not invoke $name: ${e.message}", Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
        }
        // Without this, a private tool function could not be called.
        function.isAccessible = true
        return try {
          function.callBy(values) as Response
        } catch (e: InvocationTargetException) {
          // Rethrowing the wrapped exception hands the caller the tool function's own exception.
          throw e.targetException
        }
      }
    }
  }
}
