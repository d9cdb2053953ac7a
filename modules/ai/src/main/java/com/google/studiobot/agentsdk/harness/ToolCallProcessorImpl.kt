/*
 * Turns a model's tool call into a run of the matching tool. It finds the tool by name, builds the
 * tool's argument object from the call's args by reflection, runs the handler, and records the
 * response and status on the step.
 */
package com.google.studiobot.agentsdk.harness

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ReflectionUtil
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.argKlass
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import kotlin.coroutines.cancellation.CancellationException

/** Runs the model's tool calls with [tools] (the agent framework's tools, by name). */
class ToolCallProcessorImpl(private val tools: List<Tool<*>>) : ToolCallProcessor {
  override suspend fun handleToolCall(step: MutableToolCallStep, context: InvocationContext) {
    // When names repeat, the first tool with the call's name wins.
    val tool = tools.firstOrNull { it.name == step.toolName }
    if (tool == null) {
      step.response = Response.error("There is no tool named ${step.toolName}.", ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
      step.status = StepStatus.INVALID
      return
    }
    // A found tool goes RUNNING and then always ends DONE, whether its handler succeeds or fails.
    step.status = StepStatus.RUNNING
    step.response = try {
      @Suppress("UNCHECKED_CAST")
      val args = ReflectionUtil.instantiateArgs(tool.argKlass as kotlin.reflect.KClass<Any>, step.args)
      (tool as Tool<Any>).createHandler(ToolContext.create(context.project, model = null, runConfig = context.runConfig), args).handle()
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown so that the coroutine stops instead of recording an error
      // response.
      throw e
    }
    catch (e: Exception) {
      // Any other failure, including args that cannot be turned into the argument object, becomes
      // an error response.
      Response.error(e.message ?: e.javaClass.simpleName, ToolExecutionStatus.ERROR_OCCURRED)
    }
    step.status = StepStatus.DONE
  }
}
