/*
 * Builds a manager agent once and streams its replies for every run. On the first run, a planner
 * agent is wrapped in a suggest-plan tool, each engineer agent is wrapped in an LlmAgentTool, and
 * all of these go to the manager together with the global memory and plan tools. One
 * globalMemoryTools instance is shared by the engineer agents, PlanTools and the manager's memory
 * provider. Later runs reuse the wrappers, which keep the model and run config from the first run.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.npa.tools.MemoryTools
import com.android.studio.ml.npa.tools.PlanTools
import com.android.studio.ml.npa.tools.SuggestNewPlanTool
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.LlmAgentTool
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

class NewProjectAgent(private val appDetails: String, tools: Set<Tool<*>>) : Agent {
  private val tools: Set<Tool<*>>
  /**
   * PlanTools gets this same prefix, and it also builds the suggest tool's name and the save_plan
   * call named in that tool's description, so changing it changes all three.
   */
  private val PLANNER_PREFIX = "planner"
  private var managerAgent: LlmAgent? = null

  override val isEnabled: Boolean = true
  /**
   * This single instance goes to PlanTools, the engineer agents, the manager's tool set and its
   * memory provider.
   */
  private val globalMemoryTools = MemoryTools("global_memory")
  private val planTools = PlanTools(globalMemoryTools, PLANNER_PREFIX)

  init {
    this.tools = tools
  }

  /**
   * Calling this again replaces managerAgent with new agents built from the given arguments.
   */
  fun createAllAgents(tools: Set<Tool<*>>, model: Model, runConfig: RunConfig) {
    val engineerAgentsProvider = EngineerAgentsProvider()
    val engineerAgents = engineerAgentsProvider.getEngineerAgentInfoList(
      globalMemoryTools = globalMemoryTools,
      agentTools = globalMemoryTools.tools.toSet() + tools
    )
    // Each wrapper binds the model and runConfig passed in here.
    val agentToolSet = engineerAgents.map { agentInfo ->
      LlmAgentTool(agentInfo.name, agentInfo.description, agentInfo.llmAgent, model, runConfig)
    }.toSet()

    // The planner has an empty tool set.
    val plannerAgent = LlmAgent(
      EngineerAgentSystemPromptProvider(PromptConstants.ANDROID_PROJECT_PLANNER_COMMON_PROMPT),
      emptySet(),
      addContext = true
    )

    val suggestNewPlanTool = SuggestNewPlanTool(
      name = "$PLANNER_PREFIX.suggest_new_plan",
      description = """Suggests a structured plan for the given task using LLM.
           |
           |Note: The suggested Plan is not saved yet. Call $PLANNER_PREFIX.save_plan() to save the plan after user confirmation.
           |
           |Returns the structured plan as JSON.
           """.trimMargin(),
      planner = plannerAgent,
      plannerAgentModel = model,
      plannerRunConfig = runConfig,
      planTools = planTools
    )

    // This set holds the delegate-style tools (plan suggestion and engineer agents), while
    // agentTools below holds the manager's direct tools.
    val managerAgentTools = setOf<Tool<*>>(suggestNewPlanTool).toMutableSet()
    managerAgentTools.addAll(agentToolSet)

    // These tools reach only the memory provider, not the manager's tool set.
    val myMemoryTools = MemoryTools("my_memory")

    val agentTools = globalMemoryTools.tools + planTools.tools
    // Once this is set, run skips createAllAgents.
    managerAgent = LlmAgent(
      NewProjectPromptProvider(appDetails),
      agentTools.toSet(),
      managerAgentTools,
      EngineerAgentsProvider().createMemoryProvider(globalMemoryTools, myMemoryTools),
      addContext = true
    )
  }

  /**
   * The flow is cold, so no agent is built or called until it is collected.
   */
  override suspend fun run(context: InvocationContext, model: Model, userPrompt: Prompt, runConfig: RunConfig): Flow<Content> {
    return flow {
      // Only the caller's output token setting is used; every run is capped at 6 iterations.
      val npaRunConfig = RunConfig(
        maxOutputTokensOverride = runConfig.maxOutputTokensOverride,
        maxIterationCountOverride = 6
      )

      // Agents are built lazily on the first run.
      if (managerAgent == null) {
        // The capped config is passed so the tool wrappers also get the 6-iteration limit.
        createAllAgents(this@NewProjectAgent.tools, model, npaRunConfig)
      }

      emitAll(managerAgent!!.run(context, model, userPrompt, npaRunConfig))
    }
  }
}
