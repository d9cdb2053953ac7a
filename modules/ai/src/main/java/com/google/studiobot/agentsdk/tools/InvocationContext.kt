package com.google.studiobot.agentsdk.tools

import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.Project

/** What an agent run works with: the project, the model and how the run and the model's answers are configured. */
interface InvocationContext {
  val project: Project
  val model: ModelApi?
  val runConfig: RunConfig
  val generationConfig: GenerationConfig
  val isSubAgent: Boolean

  /** Whether [stopAgent] was called: the run then asks the model no more. */
  val isAgentStopped: Boolean

  fun stopAgent()

  /** A context for a sub-agent of this run: the same project, model and configuration, not stopped. */
  fun makeSubAgentContext(): InvocationContext

  companion object {
    fun create(project: Project, model: ModelApi?, runConfig: RunConfig, generationConfig: GenerationConfig): InvocationContext =
      DefaultInvocationContext(project, model, runConfig, generationConfig, isSubAgent = false)
  }
}

private data class DefaultInvocationContext(
  override val project: Project,
  override val model: ModelApi?,
  override val runConfig: RunConfig,
  override val generationConfig: GenerationConfig,
  override val isSubAgent: Boolean,
) : InvocationContext {
  @Volatile override var isAgentStopped: Boolean = false
    private set

  override fun stopAgent() {
    isAgentStopped = true
  }

  override fun makeSubAgentContext(): InvocationContext = copy(isSubAgent = true)
}
