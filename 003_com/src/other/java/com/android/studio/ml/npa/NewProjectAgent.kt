/*
 * Runs a new-project workflow through one manager LLM agent, which is built on the first run and
 * reused after that. The manager has its own tools (recall, plan tools, web search, ask-user). It
 * also has agent tools that wrap sub-agents: a planner, a product designer, a coder with an
 * app-icon sub-agent, and a critic with device tools. Each run grants project-file and web-search
 * permissions and builds a prompt from the caller's prompt plus a note to the manager. It checks
 * context sharing, may append an image prompt, and streams the manager's output. Calling close
 * ends the logging session and drops the manager, so the next run builds everything again.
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
import com.android.studio.ml.npa.tools.PlanTools
import com.android.studio.ml.npa.tools.ProductDesignTool
import com.android.studio.ml.npa.tools.RecallTool
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.adjustTokenEstimate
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
import com.google.aiplugin.agents.tools.read.WebSearchTool
import com.google.aiplugin.agents.tools.ui.AskUserTool
import com.google.aiplugin.agents.tools.write.DeleteFileTool
import com.google.aiplugin.rag.doc.KbArticleLookupTool
import com.google.aiplugin.rag.doc.KbSearchTool
import com.intellij.openapi.project.Project

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.collect

/**
 * The constructor's tools go to the app-icon agent and the coder, and only the one named
 * gradle_sync goes to the critic; isEvalMode swaps in a fake ask-user tool and sets an eval retry
 * limit.
 */
class NewProjectAgent(
    private val appDetails: String,
    private val tools: Set<Tool<*>>,
    private val isEvalMode: Boolean = false,
) : Agent {
    override val managesOwnPromptHistory: Boolean = true
    override val isEnabled: Boolean = true
    /**
     * With the agent prefix below, this names the planner tools: for example
     * "planner_agent_create_new_plan", the excluded "planner_save_plan_steps" and the
     * "planner_agent" logger.
     */
    private val PLANNER_PREFIX = "planner"
    private val PLANNER_AGENT_PREFIX = "${PLANNER_PREFIX}_agent"
    /**
     * Stays null until the first run and is reset by close, so it also serves as the "agents are
     * built" flag.
     */
    private var managerAgent: LlmAgent? = null

    private val agentLoggerFactory: AgentLoggerFactory = AgentLoggerFactory.getInstance()
    /**
     * Both lateinit fields are set only in initializeAgents; close checks sessionId so it can be
     * called before any run without throwing.
     */
    private lateinit var sessionId: String
    private lateinit var npalogger: AgentLogger

    /**
     * The session must start before createManagerAgentTools, because every sub-agent logger
     * created there reads sessionId.
     */
    private fun initializeAgents(
        context: InvocationContext,
        model: Model,
        runConfig: RunConfig,
        generationConfig: GenerationConfig
    ) {
        val project = context.project
        sessionId = agentLoggerFactory.startSession(project = project, null, "npa")
        npalogger = agentLoggerFactory.getLogger("npa", sessionId)
        // These paths are handed to the planner and product-design prompt providers as context
        // files.
        val contextFilePaths = listOf("build.gradle.kts", "app/build.gradle.kts", "gradle/libs.versions.toml")
        val managerAgentTools = createManagerAgentTools(model, runConfig, generationConfig, contextFilePaths)

        // Any tool with this name is filtered out of the manager's own tools, including one that
        // PlanTools might supply.
        val managerAgentToolExcludeSet = setOf(
                "${PLANNER_PREFIX}_save_plan_steps"
        )
        val filteredManagerAgentTools = (buildList<Tool<*>> {
            // Uses the same two file names as the DefaultGlobalMemoryProvider given to the manager
            // below.
            add(RecallTool(true, "memory.json", "__common_issue.json__"))
            addAll(PlanTools.getTools())
            add(WebSearchTool())
            add(if (isEvalMode) EvalTools.FakeAskUserTool() else AskUserTool())
        }).filterNot { it.name in managerAgentToolExcludeSet }

        managerAgent = LlmAgent(
                systemPromptProvider = ConfigurablePromptProvider(PromptConstants.MANAGER_AGENT_SYSTEM_INSTRUCTIONS, false),
                tools = filteredManagerAgentTools.toSet(),
                agentTools = managerAgentTools,
                globalMemoryProvider = DefaultGlobalMemoryProvider("memory.json", "__common_issue.json__"),
                managesOwnPromptHistory = true,
                logger = agentLoggerFactory.getLogger("manager_agent", sessionId),
        )
    }

    /**
     * Pregrants read/list, write and delete/rename on any project file type, plus web search; the
     * side-effect tool list is empty.
     */
    private fun getPregrantedPermissions(project: Project): PermissionChecker {
        val permissions = listOf(
                ProjectFilePermission.create(FilePermission.FileOperations.READ_AND_LIST, FilePermission.FileTypes.ANY),
                ProjectFilePermission.create(FilePermission.FileOperation.WRITE, FilePermission.FileTypes.ANY),
                ProjectFilePermission.create(FilePermission.FileOperations.DELETE_AND_RENAME, FilePermission.FileTypes.ANY),
                SharedPermissions.WEB_SEARCH_PERMISSION
        )
        return PermissionChecker(permissions = permissions, sideEffectTools = listOf(), project)
    }

    /**
     * The image tool is added only when a Gemini API key is present.
     */
    private fun createPlannerAgent(contextFilePaths: List<String>) = run {
        val plannerAgentTools = buildSet<Tool<*>> {
            addAll(PlanTools.getTools())
            add(WebSearchTool())
            add(KbSearchTool())
            add(KbArticleLookupTool())
            if (isGenerateImageToolAvailable()) add(GenerateImageTool())
        }
        LlmAgent(systemPromptProvider = ConfigurablePromptProvider(PromptConstants.ANDROID_PROJECT_PLANNER_COMMON_PROMPT, isTruncationEnabled = true, contextFilePaths = contextFilePaths),
            tools = plannerAgentTools,
            managesOwnPromptHistory = true,
            logger = agentLoggerFactory.getLogger(PLANNER_AGENT_PREFIX, sessionId))
    }

    private fun createProductDesignAgent(contextFilePaths: List<String>) = run {
        val productDesignAgentTools = setOf<Tool<*>>(
            (WebSearchTool()),
            KbSearchTool(), KbArticleLookupTool(),
        )
        LlmAgent(
            systemPromptProvider = ConfigurablePromptProvider(PromptConstants.ANDROID_PRODUCT_DESIGNER_COMMON_PROMPT, isTruncationEnabled = true, contextFilePaths = contextFilePaths),
            tools = productDesignAgentTools,
            managesOwnPromptHistory = true,
            logger = agentLoggerFactory.getLogger("product_design_agent", sessionId)
        )
    }

    private fun createManagerAgentTools(model: Model, runConfig: RunConfig, generationConfig: GenerationConfig, contextFilePaths: List<String>): Set<AgentTool<*>> {
        // One image tool instance, or null without an API key, is shared by the app-icon agent and
        // the coder.
        val generateImageTool = if (isGenerateImageToolAvailable()) GenerateImageTool() else null
        // Screenshots are not offered to business users.
        val screenshotTool = if (GeminiUserInfo.isBusiness(GeminiUserInfoProvider.current().userInfo.value)) null else ScreenshotTool()

        // The icon agent is passed only to the coder as a sub-agent, not to the manager directly.
        val appIconAgentTool = AppIconTool(
            name = "app_icon_agent",
            description = "Generate an adaptive app icon",
            agent = LlmAgent(
                systemPromptProvider =
                    ConfigurablePromptProvider(PromptConstants.ANDROID_APP_ICON_DESIGNER_COMMON_PROMPT),
                tools = if (generateImageTool != null) tools + generateImageTool else tools,
                managesOwnPromptHistory = true,
                logger = agentLoggerFactory.getLogger("app_icon_agent", sessionId)
            ),
            model = model,
            runConfig = runConfig,
            generationConfig = generationConfig
        )

        val coderAgentToolSet = buildSet<Tool<*>> {
            if (generateImageTool != null) add(generateImageTool)
            add(WebSearchTool())
            add(DeleteFileTool())
            add(KbSearchTool())
            add(KbArticleLookupTool())
        }

        // setOfNotNull drops the screenshot tool when it is null for business users.
        val criticAgentToolSet = setOfNotNull(
            ListDevicesTool(),
            ConnectDeviceTool(),
            LogcatTool(),
            screenshotTool,
            UiStateTool(),
            AdbShellInputTool(),
            DeployTool(),
            WaitTool()
        ).plus(tools.filter { it.name == "gradle_sync" })

        // distinctBy keeps the first tool for each name, so a constructor tool wins over a coder
        // tool with the same name.
        val allTools = (tools + coderAgentToolSet).distinctBy { it.name }

        val coderConfig = EngineerAgentsProvider().getCoderAgent(
            agentLoggerFactory = agentLoggerFactory,
            sessionId = sessionId,
            tools = allTools.toSet(),
            subAgents = setOf(appIconAgentTool)
        )
        val criticConfig = EngineerAgentsProvider().getCriticAgent(
            agentLoggerFactory = agentLoggerFactory,
            sessionId = sessionId,
            tools = criticAgentToolSet,
            subAgents = setOf()
        )
        val engineerAgentsConfigList: List<EngineerAgentInfo> = listOf(
            coderConfig,
            criticConfig
        )

        // Each engineer agent is wrapped as a tool that runs with the model and configs from the
        // first run.
        val engineerAgentTools = engineerAgentsConfigList.map { agentConfig ->
            LlmAgentTool(agentConfig.name, agentConfig.description, agentConfig.llmAgent, model, runConfig, generationConfig)
        }.toSet()

        val plannerAgent = createPlannerAgent(contextFilePaths)
        val productDesignAgent = createProductDesignAgent(contextFilePaths)

        val planCreationTool = CreateNewPlanTool(
            name = "${PLANNER_AGENT_PREFIX}_create_new_plan",
            description = "Creates and saves a structured plan for the given task using LLM, Also picks up next task to be assigned and executed.",
            agent = plannerAgent,
            model = model,
            runConfig = runConfig,
            generationConfig = generationConfig
        )

        val productDesignTool = ProductDesignTool(
            name = "product_design_agent",
            description = "Create Project Brief using LLM",
            agent = productDesignAgent,
            model = model,
            runConfig = runConfig,
            generationConfig = generationConfig
        )

        // Everything the manager can delegate to: plan creation, product design, and the engineer
        // tools.
        return setOf(
            planCreationTool,
            productDesignTool
        ) + engineerAgentTools
    }

    /**
     * Image generation is offered only when a Gemini API key is configured.
     */
    private fun isGenerateImageToolAvailable(): Boolean =
        GeminiApiKeyService.getInstance().getGeminiApiKey() != null

    override suspend fun run(
        context: InvocationContext,
        model: Model,
        prompt: Prompt,
        runConfig: RunConfig,
        generationConfig: GenerationConfig
    ): Flow<Content> = flow {
        // Built fresh on each run and used in place of the caller's runConfig. The manager gets at
        // most 200 calls, and map plus lets these three statuses override the defaults with 5
        // retries each.
        val newRunConfig = RunConfig(
                maxCalls = 200,
                retryConfig = defaultRetryConfig + mapOf(
                        Status.RESOURCE_EXHAUSTED to RetryConfig(maxRetries = 5),
                        Status.UNAVAILABLE to RetryConfig(maxRetries = 5),
                        Status.UNKNOWN to RetryConfig(maxRetries = 5)
                ),
                evalRetryLimit = if (isEvalMode) 20 else null,
        )
        // The pregranted permissions are attached to the context before the agents are built or
        // run, so sub-agents built below also see them.
        val effectiveContext: InvocationContext = context.withPermissions(getPregrantedPermissions(project = context.project))
        // Initialization happens only here, so the model, configs and permissions of the first run
        // are fixed into the sub-agent tools; later runs with another model change only the
        // manager call.
        if (managerAgent == null) {
            initializeAgents(effectiveContext, model, newRunConfig, generationConfig)
            npalogger.debug("started all agents", "")
        }

        val builder: PromptBuilder = PromptBuilderImpl(
                project = effectiveContext.project
        ).apply {
            if (prompt != null) {
                addAll(prompt)
                addAllFunctions(prompt.functions)
            }
            // The manager note is always the last user message, after the caller's messages and
            // functions.
            userMessage { text(NOTE_TO_MANAGER, emptyList()) }
        }

        val builtPrompt = builder.build()

        // Context sharing is needed when any chunk used files, or when a context message holds a
        // file the user did not attach.
        val requiresContextSharing =
                builtPrompt.messages.any { message ->
                    message.chunks.any { it.filesUsed.isNotEmpty() } ||
                            (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
                }

        // Throws IllegalStateException before any model call when sharing is required but not
        // allowed for the project.
        check(!requiresContextSharing || ContextSharingSettingsProvider.isContextSharingAllowed(effectiveContext.project)) {
            "User has not enabled context sharing. " +
                    "This setting must be checked before building a prompt that used any files as context."
        }

        if (prompt != null) {
            builtPrompt.adjustTokenEstimate(prompt)
        }

        val inputPromptAdjusted = builtPrompt
        // When the context yields no image prompt, the text prompt is sent unchanged.
        val inputImagePrompt = buildPromptWithImageBlobFromContext(context = effectiveContext)
        val inputPrompt = inputImagePrompt?.let { imagePop ->
            appendPrompt(
                effectiveContext.project,
                inputPromptAdjusted,
                imagePop
            )
        } ?: inputPromptAdjusted
        npalogger.debug("calling manager agent", inputPrompt.messages.formatAsPrettyString())
        try {
            // Each Content from the manager is re-emitted in order; collect drives the inner flow
            // inside this flow's collector.
            managerAgent!!.run(effectiveContext, model, inputPrompt, newRunConfig, generationConfig).onEach { emit(it) }.collect()
        } catch (ce: CancellationException) {
            npalogger.debug("manager run cancelled (catch)", ce.message ?: "")
            throw ce
        } finally {
            npalogger.debug("finished manager agent run", "")
        }
    }

    /**
     * Ends the logging session and clears the manager so a later run starts a new session with
     * fresh agents.
     */
    fun close() {
        // Ensure the NPA session is properly terminated.
        if (::sessionId.isInitialized) {
            agentLoggerFactory.endSession(sessionId)
            managerAgent = null
        }
    }
}
