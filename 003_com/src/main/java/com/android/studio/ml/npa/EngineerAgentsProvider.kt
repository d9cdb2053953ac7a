package com.android.studio.ml.npa

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.npa.logs.AgentLoggerFactory
import com.android.studio.ml.npa.tools.RecallTool
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.logs.AgentLogger

/** Provides the coder and critic engineer agents used to build, deploy and test Android apps. */
@StabilityInferred(parameters = 0)
class EngineerAgentsProvider() {
  /**
   * These relative paths are shared by both agents as extra prompt context.
   */
  val DEFAULT_CONTEXT_FILE_LIST = listOf("build.gradle.kts", "app/build.gradle.kts", "gradle/libs.versions.toml")

  /**
   * Creates the coder agent, which gets the given tools except those for previews, deployment,
   * on-device testing and user interaction.
   *
   * @param tools the full set of engineer tools.
   * @return The configured coder agent.
   */
  fun getCoderAgent(
    agentLoggerFactory: AgentLoggerFactory?,
    sessionId: String?,
    tools: Set<Tool<*>>,
    agentTools: Set<AgentTool<*>>,
  ): EngineerAgentInfo {
    // Tools that the coder agent does not get.
    val coderAgentToolExcludeSet =
      setOf(
        "analyze_current_file",
        "live_edit",
        "render_compose_preview",
        "deploy",
        "write_initial_plan",
        "complete_step",
        "take_screenshot",
        "adb_shell_input",
        "read_logcat",
        "ui_state",
        "ask_user",
      )

    // Exclusion matches on tool name only. Listed names that are absent are ignored, and
    // agentTools are never filtered.
    val coderTools = tools.filterNot { coderAgentToolExcludeSet.contains(it.name) }.toSet()

    val coderAgentSystemInstructions = PromptConstants.CODER_AGENT_SYSTEM_INSTRUCTIONS
    // When a logger factory is given, sessionId must be non-null or the !! throws. With a null
    // factory the agent has no logger.
    val agentLogger = agentLoggerFactory?.getLogger("coder_agent", sessionId!!)

    return createEngineerAgent(
      name = "coder_agent",
      description =
        "Runs the coder_agent, which has all the necessary tools for android development. " +
          "This agent can not deploy, run and test the app on device.",
      systemPrompt = coderAgentSystemInstructions,
      usePromptHistory = true,
      tools = coderTools,
      agentTools = agentTools,
      agentLogger = agentLogger,
      contextFilePaths = DEFAULT_CONTEXT_FILE_LIST,
    )
  }

  /**
   * Creates the critic agent, which is responsible for app quality assurance.
   *
   * The critic agent gets the full set of given tools.
   *
   * @param agentLoggerFactory The factory to create an agent logger.
   * @param sessionId The current session ID.
   * @param tools The full set of engineer tools.
   * @return The configured critic agent.
   */
  fun getCriticAgent(
    agentLoggerFactory: AgentLoggerFactory?,
    sessionId: String?,
    tools: Set<Tool<*>>,
    agentTools: Set<AgentTool<*>>,
  ): EngineerAgentInfo {
    val criticAgentSystemInstructions = PromptConstants.CRITIC_AGENT_SYSTEM_INSTRUCTIONS
    // As for the coder, sessionId is required only when a logger factory is given.
    val agentLogger = agentLoggerFactory?.getLogger("critic_agent", sessionId!!)

    // The critic gets the tools unfiltered, including those withheld from the coder, such as
    // deploy, screenshots and ask_user.
    return createEngineerAgent(
      name = "critic_agent",
      description =
        "Runs the critic_agent, which has all the necessary tools for Android app quality assurance and UI analysis. " +
          "This agent deploys, runs and tests the app on device.",
      systemPrompt = criticAgentSystemInstructions,
      usePromptHistory = true,
      tools = tools,
      agentTools = agentTools,
      agentLogger = agentLogger,
      contextFilePaths = DEFAULT_CONTEXT_FILE_LIST,
    )
  }

  /**
   * Helper function to instantiate and configure an engineer agent.
   *
   * This centralizes the setup for different agents (coder, critic) by accepting specific
   * configurations and applying them consistently, ensuring that each agent is equipped with a
   * prompt provider, available tools (including memory), and a logger.
   */
  internal fun createEngineerAgent(
    name: String,
    description: String,
    systemPrompt: String,
    usePromptHistory: Boolean,
    tools: Set<Tool<*>>,
    agentTools: Set<AgentTool<*>>,
    agentLogger: AgentLogger? = null,
    contextFilePaths: List<String>,
  ): EngineerAgentInfo {
    // Engineer agents always include the project structure in their prompt.
    val promptProvider =
      EngineeringAgentsConfigurablePromptProvider(
        systemPrompt = systemPrompt,
        includeProjectStructure = true,
        contextFilePaths = contextFilePaths,
      )

    // RecallTool and DefaultGlobalMemoryProvider take the same two file names, so recall and the
    // memory prompt read the same files. Changing one list without the other splits them.
    return EngineerAgentInfo(
      name = name,
      description = description,
      agent =
        LlmAgent(
          promptProvider = promptProvider,
          tools = tools + RecallTool(true, DefaultGlobalMemoryProvider.GLOBAL_MEMORY_FILENAME, "__common_issue.json__"),
          agentTools = agentTools,
          memoryProvider = DefaultGlobalMemoryProvider(DefaultGlobalMemoryProvider.GLOBAL_MEMORY_FILENAME, "__common_issue.json__"),
          usePromptHistory = usePromptHistory,
          logger = agentLogger,
        ),
    )
  }
}
