/*
 * Builds and runs a group of LLM agents for creating a new Android project, with a manager agent
 * that handles each request and delegates to sub-agents exposed to it as tools. On the first call
 * to run, initializeAgents starts a logging session and builds the manager along with the tools
 * that wrap a planner, a product designer, a coder (which can call an app icon agent) and a
 * critic. Later calls reuse the same manager. The manager, coder and critic share one MemoryTools
 * instance, and the manager, planner and plan tool share one PlanTools instance. close ends the
 * logging session and clears the manager, so the next run builds everything again under a new
 * session.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.deploy.DeployTool
import com.android.studio.ml.device.AdbShellInputTool
import com.android.studio.ml.device.ConnectDeviceTool
import com.android.studio.ml.device.ListDevicesTool
import com.android.studio.ml.device.LogcatTool
import com.android.studio.ml.device.ScreenshotTool
import com.android.studio.ml.device.UiStateTool
import com.android.studio.ml.device.WaitTool
import com.android.studio.ml.npa.logs.AgentLoggerFactory
import com.android.studio.ml.npa.logs.formatAsPrettyString
import com.android.studio.ml.npa.tools.AppIconTool
import com.android.studio.ml.npa.tools.CreateNewPlanTool
import com.android.studio.ml.npa.tools.EvalTools
import com.android.studio.ml.npa.tools.GenerateImageTool
import com.android.studio.ml.npa.tools.MemoryTools
import com.android.studio.ml.npa.tools.PlanTools
import com.android.studio.ml.npa.tools.ProductDesignTool
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.LlmAgentTool
import com.google.aiplugin.agents.RetryConfig
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.defaultRetryConfig
import com.google.aiplugin.agents.logs.AgentLogger
import com.google.aiplugin.agents.permissions.FilePermission
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.google.aiplugin.agents.permissions.ProjectFilePermission
import com.google.aiplugin.agents.permissions.SharedPermissions
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.read.WebSearchTool
import com.google.aiplugin.agents.tools.ui.AskUserTool
import com.google.aiplugin.agents.tools.write.DeleteFileTool
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

/**
 * The caller's tools go to the app icon agent and, merged with extra tools, to the coder; the
 * critic gets only the one named "gradle_sync". In eval mode the manager gets a fake ask-user tool
 * and the run config gets 20 instead of null as its third argument.
 */
class NewProjectAgent(
  private val appDetails: String,
  tools: Set<Tool<*>>,
  private val isEvalMode: Boolean = false,
) : Agent {

  private val tools: Set<Tool<*>> = tools
  /**
   * Every LlmAgent built directly in this class is also created with managesOwnPromptHistory =
   * true.
   */
  override val managesOwnPromptHistory: Boolean = true

  /**
   * PLANNER_PREFIX goes to PlanTools; PLANNER_AGENT_PREFIX names the planner's logger and forms
   * the tool name "planner_agent_create_new_plan".
   */
  private val PLANNER_PREFIX = "planner"
  private val PLANNER_AGENT_PREFIX = "planner_agent"
  override val isEnabled: Boolean
    get() = true

  /**
   * The project root path is stored in this memory during setup, and the same instance is given to
   * the coder and critic providers.
   */
  private val globalMemoryTools = MemoryTools("global_memory")
  private val planTools = PlanTools(globalMemoryTools, PLANNER_PREFIX)
  /**
   * Null means the agents are not built yet; run checks this, and close resets it to null.
   */
  private var managerAgent: LlmAgent? = null

  private val agentLoggerFactory = AgentLoggerFactory.getInstance()
  /**
   * Set only by initializeAgents; run and close check isInitialized before they read it.
   */
  private lateinit var sessionId: String
  private lateinit var npalogger: AgentLogger

  /**
   * Everything set up here depends on sessionId, so the session starts first; managerAgent is
   * assigned last, so if any earlier step throws it stays null.
   */
  private fun initializeAgents(
    context: InvocationContext,
    model: Model,
    runConfig: RunConfig,
    thinkingConfig: ThinkingConfig,
  ) {
    val project = context.project
    sessionId = agentLoggerFactory.startSession(project, null, "npa")
    npalogger = agentLoggerFactory.getLogger("npa", sessionId)

    // Allows reading, listing, writing, deleting and renaming files of any type in the project,
    // plus Google search, through the extra checker passed in ToolContext.
    val permissions =
      listOf(
        ProjectFilePermission.create(
          fileOperations = FilePermission.FileOperations.READ_AND_LIST,
          fileTypes = FilePermission.FileTypes.ANY,
        ),
        ProjectFilePermission.create(
          fileOperation = FilePermission.FileOperation.WRITE,
          fileTypes = FilePermission.FileTypes.ANY,
        ),
        ProjectFilePermission.create(
          fileOperations = FilePermission.FileOperations.DELETE_AND_RENAME,
          fileTypes = FilePermission.FileTypes.ANY,
        ),
        SharedPermissions.GOOGLE_SEARCH_PERMISSION,
      )
    val additionalPermissions =
      PermissionChecker(
        permissions = permissions,
        usagePatternProviders = emptyList(),
        project = project,
      )

    val toolContext =
      ToolContext(project, context, additionalPermissionChecker = additionalPermissions)
    planTools.reloadPlan(toolContext)
    // basePath!! throws if the project has no base path; by then the session has already started,
    // and run's catch block ends it.
    globalMemoryTools.noteDown(toolContext, "project_root_path", project.basePath!!, true)

    // Project-relative paths passed to the planner and product designer prompt providers.
    val contextFilePaths = listOf("build.gradle.kts", "app/build.gradle.kts", "gradle/libs.versions.toml")
    val managerAgentTools = createManagerAgentTools(model, runConfig, thinkingConfig, contextFilePaths)

    var managerTools =
      globalMemoryTools.tools +
        planTools.tools +
        WebSearchTool() +
        if (isEvalMode) EvalTools.FakeAskUserTool() else AskUserTool()
    // The planner agent still gets every tool in planTools.tools, so this exclusion applies only
    // to the manager.
    val managerAgentToolExcludeSet =
      setOf(
        "planner_save_plan_steps",
      )
    managerTools = managerTools.filterNot { it.name in managerAgentToolExcludeSet }

    val provider =
      ConfigurablePromptProvider(
        PromptConstants.MANAGER_AGENT_SYSTEM_INSTRUCTIONS,
        false,
      )
    managerAgent =
      LlmAgent(
        promptProvider = provider,
        tools = managerTools.toSet(),
        agentTools = managerAgentTools,
        memoryProvider = EngineerAgentsProvider().createMemoryProvider(listOf(globalMemoryTools)),
        managesOwnPromptHistory = true,
        logger = agentLoggerFactory.getLogger("manager_agent", sessionId),
      )
  }

  /**
   * The planner gets every plan tool plus web search; buildSet keeps a single copy of any repeated
   * element.
   */
  private fun createPlannerAgent(contextFilePaths: List<String>): LlmAgent {
    val tools =
      buildSet {
        addAll(planTools.tools)
        add(WebSearchTool())
      }
    val plannerProvider =
      ConfigurablePromptProvider(PromptConstants.ANDROID_PROJECT_PLANNER_COMMON_PROMPT , true,
          contextFilePaths=contextFilePaths)
    val plannerAgent =
      LlmAgent(
        promptProvider = plannerProvider,
        tools = tools,
        managesOwnPromptHistory = true,
        logger = agentLoggerFactory.getLogger(PLANNER_AGENT_PREFIX, sessionId),
      )
    return plannerAgent
  }

  /**
   * The product designer's only tool is web search.
   */
  private fun createProductDesignAgent(contextFilePaths: List<String>): LlmAgent {
    val plannerProvider =
      ConfigurablePromptProvider(PromptConstants.ANDROID_PRODUCT_DESIGNER_COMMON_PROMPT , true,
          contextFilePaths=contextFilePaths)
    val plannerAgent =
      LlmAgent(
        promptProvider = plannerProvider,
        tools = setOf(WebSearchTool()),
        managesOwnPromptHistory = true,
        logger = agentLoggerFactory.getLogger("product_design_agent", sessionId),
      )
    return plannerAgent
  }

  /**
   * Returns the plan-creation tool, the product design tool and one LlmAgentTool each for the
   * coder and the critic; the icon agent is reachable only through the AppIconTool given to the
   * coder.
   */
  private fun createManagerAgentTools(
    model: Model,
    runConfig: RunConfig,
    thinkingConfig: ThinkingConfig,
    contextFilePaths: List<String>,
  ): Set<AgentTool<*>> {
    // Image generation is offered only when a Gemini API key is set.
    val imageGenTool = if (isGenerateImageToolAvailable()) GenerateImageTool() else null
    // Business users get no screenshot tool; setOfNotNull below drops the null.
    val screenshotTool = if (GeminiUserInfo.isBusiness(GeminiUserInfoProvider.current().userInfo.value)) null else ScreenshotTool

    val adaptiveIconAgentName = "app_icon_agent"
    val adaptiveIconAgentDesc = "Generate an adaptive app icon"
    val adaptiveIconAgentInstructions = PromptConstants.ANDROID_APP_ICON_DESIGNER_COMMON_PROMPT

    val iconProvider = ConfigurablePromptProvider(adaptiveIconAgentInstructions)
    val iconLlmAgent =
      LlmAgent(
        promptProvider = iconProvider,
        tools = if (imageGenTool != null) tools + imageGenTool else tools,
        managesOwnPromptHistory = true,
        logger = agentLoggerFactory.getLogger("app_icon_agent", sessionId),
      )
    val appIconTool =
      AppIconTool(
        adaptiveIconAgentName,
        adaptiveIconAgentDesc,
        iconLlmAgent,
        model,
        runConfig,
        thinkingConfig,
      )

    val extraTools =
      setOfNotNull(
          imageGenTool,
          WebSearchTool(),
          DeleteFileTool(),
        )

    // Example: if the caller passes tools named "gradle_sync" and "read_file", only "gradle_sync"
    // is added to the device tools here.
    val criticBaseTools =
      setOfNotNull(
        ListDevicesTool,
        ConnectDeviceTool,
        LogcatTool,
        screenshotTool,
        UiStateTool,
        AdbShellInputTool,
        DeployTool(),
        WaitTool,
      ) + tools.filter { it.name == "gradle_sync" }

    // Tools given to the coder agent, keeping the first tool for each name
    val agentTools = (tools + extraTools).distinctBy { it.name }

    // The coder gets the merged tools and the icon tool as its agent tool; the critic gets the
    // device tools and no agent tools.
    val engineerAgents =
      listOf(
        EngineerAgentsProvider()
          .getCoderAgent(agentLoggerFactory, sessionId, globalMemoryTools, agentTools.toSet(), setOf(appIconTool)),
        EngineerAgentsProvider()
          .getCriticAgent(agentLoggerFactory, sessionId, globalMemoryTools, criticBaseTools, emptySet()),
      )

    // Both wrappers use the model, run config and thinking config passed in, which in run is the
    // locally built RunConfig.
    val agentTool =
      engineerAgents.map { agent ->
        LlmAgentTool(
          name = agent.name,
          description = agent.description,
          llmAgent = agent.llmAgent,
          model = model,
          config = runConfig,
          thinkingConfig = thinkingConfig,
        )
      }.toSet()

    val plannerAgent = createPlannerAgent(contextFilePaths)
    val productDesignerAgent = createProductDesignAgent(contextFilePaths)
    // Receives the same planTools instance that the planner agent's tools belong to.
    val createPlanTool =
      CreateNewPlanTool(
        "${PLANNER_AGENT_PREFIX}_create_new_plan",
        "Creates and saves a structured plan for the given task using LLM, Also picks up next task to be assigned and executed.",
        plannerAgent,
        model,
        runConfig,
        thinkingConfig,
        planTools,
      )

    val productDesignerTool = ProductDesignTool(
      name = "product_design_agent",
      description = "Create Project Brief using LLM",
      agent = productDesignerAgent,
      model = model,
      config = runConfig,
      thinkingConfig=thinkingConfig
    )
    return setOf(createPlanTool, productDesignerTool) + agentTool
  }

  /**
   * Returns a cold flow, so setup, checks and the manager call happen only when the flow is
   * collected, and happen again on each collection.
   */
  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
    thinkingConfig: ThinkingConfig,
  ): Flow<Content> = flow {
    // In a map plus, the right-hand entries replace any matching defaults, so these three statuses
    // get RetryConfig(5) whatever the default held.
    val retryConfigs =
      defaultRetryConfig +
        mapOf(
          Status.RESOURCE_EXHAUSTED to RetryConfig(5),
          Status.UNAVAILABLE to RetryConfig(5),
          Status.UNKNOWN to RetryConfig(5),
        )
    // This local value shadows the runConfig parameter, so the caller's config is never used,
    // either for setup or for the manager run.
    val runConfig = RunConfig(200, retryConfigs, if (isEvalMode) 20 else null)
    if (managerAgent == null) {
      // Recorded so the catch block can tell whether this setup attempt started a new session
      // before it failed.
      val previousSessionId = if (this::sessionId.isInitialized) sessionId else null
      try {
        initializeAgents(context, model, runConfig, thinkingConfig)
      } catch (e: Throwable) {
        // A setup that fails after starting its session must not leave that session open.
        if (this::sessionId.isInitialized && sessionId != previousSessionId) {
          agentLoggerFactory.endSession(sessionId)
        }
        throw e
      }
      // npalogger is only set in initializeAgents, which is why it is used here after that call
      // succeeds.
      npalogger.debug("started all agents", "")
    }
    val project = context.project

    val builder = PromptBuilderImpl(project)
    if (prompt != null) {
      builder.addAll(prompt)
      builder.addAllFunctions(prompt.functions)
    }

    // Appends the note for the manager agent to the user query
    builder.userMessage { text(NOTE_TO_MANAGER, emptyList()) }

    val updatedPrompt = builder.build()

    // A prompt counts as using files if any chunk references files or any context message has a
    // file the user did not attach.
    val doesPromptContainFiles =
      updatedPrompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      }

    if (
      doesPromptContainFiles &&
        !ContextSharingSettingsProvider.isContextSharingAllowed(project)
    ) {
      // error throws IllegalStateException inside the flow, before the manager runs, so the
      // collector receives it.
      error(
        "User has not enabled context sharing." +
          " This setting must be checked before building a prompt that used any files as context."
      )
    }

    var mergedPrompt = updatedPrompt
    // If image parts come back from the context, they are appended after the manager note; if it
    // returns null, the prompt is left as it is.
    buildPromptWithImageBlobFromContext(context)?.let { imageParts ->
      mergedPrompt = appendPrompt(context.project, mergedPrompt, imageParts)
    }

    npalogger.debug("calling manager agent", formatAsPrettyString(mergedPrompt.messages))
    try {
      // Each Content item from the manager is re-emitted into this flow as it arrives, and manager
      // errors propagate to the collector.
      managerAgent!!
        .run(context, model, mergedPrompt, runConfig, thinkingConfig)
        .onEach { emit(it) }
        .collect()
    } catch (ce: CancellationException) {
      npalogger.debug("manager run cancelled (catch)", ce.message.orEmpty())
      throw ce // rethrow to allow proper cancellation propagation
    } finally {
      // Runs on success, failure and cancellation alike.
      npalogger.debug("finished manager agent run", "")
    }
  }

  /**
   * Does nothing if setup never completed; otherwise it ends the session and clears the manager,
   * so the next run calls initializeAgents again.
   */
  fun close() {
    if (this::sessionId.isInitialized && managerAgent != null) {
      agentLoggerFactory.endSession(sessionId)
      managerAgent = null
    }
  }

  /**
   * Depends only on whether the API key is non-null.
   */
  private fun isGenerateImageToolAvailable(): Boolean {
    return GeminiApiKeyService.getInstance().geminiApiKey != null
  }
}
