/*
 * Builds and runs a project-import agent that hands the user's request to an ImportPlanningAgent
 * and streams back what it produces. On the first run, it starts a logging session and artifact
 * mirroring, then builds the planning agent with its own tools plus subagent tools for source
 * analysis, coding, critique and tradeoff gathering. Every run raises the iteration limit to 1500,
 * pre-grants file and search permissions, adds any attached images to the prompt, and re-emits
 * each item from the planning agent. The planning agent, session id, loggers, coroutine scope and
 * disposable are shared state, and loggingSessionId must be set before any subagent is built.
 * close tears this state down and installs a fresh scope and disposable, so a later run can
 * rebuild everything.
 */
package com.android.studio.ml.npa.import_

import com.android.studio.ml.ablue.JourneyExecutionTool
import com.android.studio.ml.analysis.MigrationArtifactMirrorListener
import com.android.studio.ml.bot.agents.AgentSettingsService
import com.android.studio.ml.bot.agents.ConversationMode
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.designer.compose.preview.agents.CompositeSkillSource
import com.android.studio.ml.designer.compose.preview.agents.ResourceSkillSource
import com.android.studio.ml.designer.compose.preview.agents.UiToolsSkillsV1Tool
import com.android.studio.ml.designer.compose.preview.agents.tools.ComposePreviewVisualComparisonJudgeV1Tool
import com.android.studio.ml.designer.compose.preview.agents.tools.RenderComposePreviewV1Tool
import com.android.studio.ml.device.AdbShellInputToolV1
import com.android.studio.ml.device.ConnectDeviceToolV1
import com.android.studio.ml.device.ListDevicesToolV1
import com.android.studio.ml.device.LogcatToolV1
import com.android.studio.ml.device.UiStateToolV1
import com.android.studio.ml.device.WaitToolV1
import com.android.studio.ml.npa.DefaultGlobalMemoryProvider
import com.android.studio.ml.npa.EngineerAgentsProvider
import com.android.studio.ml.npa.buildPromptWithImageBlobFromContext
import com.android.studio.ml.npa.import_.tools.QueryAssetMappingsTool
import com.android.studio.ml.npa.logs.AgentLoggerFactory
import com.android.studio.ml.npa.logs.formatAsPrettyString
import com.android.studio.ml.npa.tools.GenerateImageToolV1
import com.android.studio.ml.npa.tools.ImportProjectSourceAnalysisTool
import com.android.studio.ml.npa.tools.RecallTool
import com.android.studio.ml.npa.tools.import_.ios.AnalyzePbxProjTool
import com.android.studio.ml.npa.tools.import_.ios.SummarizeStoryboardTool
import com.android.tools.idea.gemini.GeminiPluginApi
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolSetId
import com.google.aiplugin.agents.logs.AgentLogger
import com.google.aiplugin.agents.tools.read.ReadFileOutlineToolV1
import com.google.aiplugin.agents.tools.read.ReadFileToolV1
import com.google.aiplugin.agents.tools.search.ListFilesToolV1
import com.google.aiplugin.agents.tools.write.ReplaceFileContentToolV1
import com.google.aiplugin.agents.tools.write.WriteFileToolV1
import com.google.aiplugin.rag.doc.KbArticleLookupToolV1
import com.google.aiplugin.rag.doc.KbSearchToolV1
import com.google.studiobot.agentsdk.permissions.FilePermissionState
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Disposer

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

import org.jetbrains.annotations.VisibleForTesting

/**
 * The root agent of the NPA.
 *
 * It orchestrates the flow of the subagents through the [ImportPlanningAgent].
 */
internal class ImportProjectAgent(
  private val isEvalMode: Boolean = false,
  private val sourceProjectType: GeminiPluginApi.ImportProjectType,
) : Agent {
  /**
   * The agent keeps its own conversation history across calls to [run].
   */
  override val managesOwnPromptHistory: Boolean = true

  /**
   * A null value means the agents have not been built yet, so run builds them. close sets it back
   * to null, but only if a logging session was started.
   */
  private var managerAgent: ImportPlanningAgent? = null
  private val agentLoggerFactory = AgentLoggerFactory.getInstance()
  /**
   * Passed to the planning agent when it is built. It is a var because close cancels it and
   * replaces it with a new one.
   */
  private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Set in initializeAgents before any subagent is built, because the critic, coder and source
   * analysis agents all read it. close checks isInitialized so that it never reads this field
   * before a first run.
   */
  private lateinit var loggingSessionId: String
  /**
   * Created together with the session id, so it can be used only after initializeAgents has run.
   */
  private lateinit var ipaLogger: AgentLogger
  /**
   * This is the parent for the logging session and the artifact mirror listener. It is registered
   * under the project each time the agents are built.
   */
  private var disposable: Disposable = Disposer.newDisposable("ImportProjectAgent")

  /**
   * Picks a skill set by source type: IOS gives "iosToCompose" and REACT_NATIVE gives
   * "reactNativeToCompose". Any other type returns null, and listOfNotNull then leaves the skill
   * tool out of every tool list. Each call creates a new tool instance.
   */
  private fun getUiToolsSkillTool(): Tool<*>? {
    val skillSetName =
      when (sourceProjectType) {
        GeminiPluginApi.ImportProjectType.IOS -> "iosToCompose"
        GeminiPluginApi.ImportProjectType.REACT_NATIVE -> "reactNativeToCompose"
        else -> return null
      }
    // The project-specific skill source comes first, followed by the shared
    // "migrateToComposeCommon" source.
    val skillSources =
      listOf(
        ResourceSkillSource(skillSetName),
        ResourceSkillSource("migrateToComposeCommon"),
      )
    return UiToolsSkillsV1Tool(CompositeSkillSource(skillSources))
  }

  /**
   * These memory file names match the ones given to DefaultGlobalMemoryProvider in
   * initializeAgents. Writes go through RestrictedWriteFileTool, while the source analysis agent
   * gets a plain WriteFileToolV1.
   */
  private fun getToolsForManagerAgent(project: Project): List<Tool<*>> {
    val memoryFileNames = arrayOf("memory.json", "__common_issue.json__")
    return listOfNotNull(
      RecallTool(true, *memoryFileNames),
      AnalyzePbxProjTool(),
      SummarizeStoryboardTool(),
      KbSearchToolV1(),
      KbArticleLookupToolV1(),
      ReadFileOutlineToolV1(),
      getUiToolsSkillTool(),
      RestrictedWriteFileTool(WriteFileToolV1()),
    ) + getToolsSets(project, ToolSetId.READ_FILE, ToolSetId.LIST_FILES, ToolSetId.FIND_FILES)
  }

  /**
   * The image generation tool is added only when a Gemini API key is present. Otherwise the entry
   * is null and gets dropped.
   */
  private fun getToolsForSourceAnalysisAgent(project: Project): List<Tool<*>> {
    return listOfNotNull(
      KbSearchToolV1(),
      KbArticleLookupToolV1(),
      if (isGenerateImageToolV1Available()) GenerateImageToolV1() else null,
      ReadFileOutlineToolV1(),
      ReadFileToolV1(),
      WriteFileToolV1(),
      ListFilesToolV1(),
      AnalyzePbxProjTool(),
      SummarizeStoryboardTool(),
      QueryAssetMappingsTool(),
    ) + getToolsSets(project, ToolSetId.FIND_FILES, ToolSetId.VERSION_LOOKUP, ToolSetId.GREP)
  }

  /**
   * Returns the list of [AgentTool] instances to be provided to the critic agent.
   *
   * @return The list of [AgentTool] instances for the critic agent.
   */
  private fun getAgentToolsForCriticAgent(): List<AgentTool<*>> {
    return listOf(JourneyExecutionTool())
  }

  /**
   * Builds a new source analysis LlmAgent on each call and wraps it as a tool the planning agent
   * can call.
   */
  private fun getSourceAnalysisAgentTool(project: Project): AgentTool<*> {
    val sourceAnalysisAgent = createSourceAnalysisAgent(project)
    return ImportProjectSourceAnalysisTool(sourceAnalysisAgent)
  }

  /**
   * Returns the [AgentTool] for the critic agent.
   *
   * @see getAgentToolsForCriticAgent
   * @param project The [Project] associated with the current context.
   * @return The [AgentTool] for the critic agent.
   */
  private fun getCriticAgentTool(project: Project): AgentTool<*> {
    // Reads loggingSessionId, so this must be called only after initializeAgents has started the
    // session.
    val engineerAgentsProvider = EngineerAgentsProvider()
    val criticAgentInfo =
      engineerAgentsProvider.getCriticAgent(
        agentLoggerFactory = agentLoggerFactory,
        sessionId = loggingSessionId,
        tools = getToolsForCriticAgent(project).toSet(),
        agentTools = getAgentToolsForCriticAgent().toSet(),
        promptProviderFactory = { systemInstructions, _, _ ->
          ImportProjectPromptProvider(systemInstructions)
        },
        systemInstructions = ImportProjectPromptConstants.IMPORT_PROJECT_CRITIC_AGENT_SYSTEM_INSTRUCTIONS,
      )

    // The tool's name and description come from the provider's critic agent info, and it wraps the
    // critic's LlmAgent.
    return ProgressEmittingLlmAgentTool(
      criticAgentInfo.name,
      criticAgentInfo.description,
      criticAgentInfo.llmAgent,
    )
  }

  /**
   * Builds all four subagent tools eagerly. Each builder reads loggingSessionId, which is why this
   * is called only from inside initializeAgents.
   */
  private fun getAgentToolsForManagerAgent(project: Project): List<AgentTool<*>> {
    return listOf(
      getSourceAnalysisAgentTool(project),
      ImportCoderAgentProvider(project, agentLoggerFactory, loggingSessionId, getUiToolsSkillTool())
        .getCoderAgentTool(),
      getCriticAgentTool(project),
      GatherTradeoffsAgentTool(isEvalMode),
    )
  }

  /**
   * Initializes the agents used in the IPA.
   */
  private fun initializeAgents(context: InvocationContext) {
    val project = context.project

    // Register with project to ensure agents are disposed when the project is closed.
    Disposer.register(project, disposable)
    // The session is started with disposable, and the "ipa" logger is fetched right after because
    // it needs the new session id.
    loggingSessionId = agentLoggerFactory.startSession(disposable, null, "ipa")
    ipaLogger = agentLoggerFactory.getLogger("ipa", loggingSessionId)

    MigrationArtifactMirrorListener.startListening(project, disposable)

    // The planning agent is built once and then reused by every later run until close. That means
    // the project from the first context stays bound to it.
    managerAgent =
      ImportPlanningAgent(
        project = project,
        scope = scope,
        sessionId = loggingSessionId,
        tools = getToolsForManagerAgent(project).toSet(),
        agentTools = getAgentToolsForManagerAgent(project).toSet(),
        promptProvider =
          ImportProjectManagerPromptProvider(
            sourceProjectType = sourceProjectType
          ),
        memoryProvider = DefaultGlobalMemoryProvider("memory.json", "__common_issue.json__"),
        allowFunctionCalling = true,
        logger = agentLoggerFactory.getLogger("manager_agent", loggingSessionId),
      )

    // Always switch the conversation to planning mode.
    ApplicationManager.getApplication().getService(AgentSettingsService::class.java).conversationMode =
      ConversationMode.PLANNING
  }

  /**
   * Builds a checker with seven default permissions. It then widens the read permission so the
   * import source folder and the artifacts folder can be read without asking.
   */
  private fun getPregrantedPermissions(project: Project): PermissionChecker {
    val defaultPermissions =
      listOf(
        SharedPermissions.READ_PROJECT_FILE_PERMISSION,
        SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
        SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
        SharedPermissions.DELETE_PROJECT_FILE_PERMISSION,
        SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION,
        SharedPermissions.WEB_SEARCH_PERMISSION,
        SharedPermissions.READ_FILE_PERMISSION,
      )
    val permissionChecker = PermissionChecker(defaultPermissions, project = project)
    // basePath can be null, and then sourceDir is null too. For example, basePath "/work/app"
    // gives sourceDir "/work/app/.migration/import/source".
    val base = project.basePath?.let { File(it) }
    val sourceDir = base?.resolve(".migration/import")?.resolve("source")
    // Unlike sourceDir, this folder is always resolved, so it is always added.
    val artifactDir = ProjectUtil.getProjectDataPath(project, ".artifacts").toFile()

    // Add each existing directory to the files readable without asking.
    listOfNotNull(sourceDir, artifactDir).forEach { path ->
      val existing =
        permissionChecker.settings[SharedPermissions.READ_FILE_PERMISSION.id] as? FilePermissionState
      // The current list is read again on each pass, so the second path is appended after the
      // first. If the setting is missing or is not a FilePermissionState, the list starts empty,
      // which leaves it as [sourceDir, artifactDir].
      permissionChecker.settings[SharedPermissions.READ_FILE_PERMISSION.id] =
        FilePermissionState((existing?.included ?: emptyList()) + path)
    }

    return permissionChecker
  }

  /**
   * Each call creates its own prompt provider, tool set and logger, all bound to the current
   * session id.
   */
  private fun createSourceAnalysisAgent(project: Project): LlmAgent {
    val promptProvider = ImportProjectPromptProvider(
      ImportProjectPromptConstants.IMPORT_PROJECT_SOURCE_ANALYSIS_COMMON_PROMPT
    )
    return LlmAgent(
      promptProvider = promptProvider,
      tools = getToolsForSourceAnalysisAgent(project).toSet(),
      allowFunctionCalling = true,
      logger = agentLoggerFactory.getLogger("source_analysis_agent", loggingSessionId),
    )
  }

  /**
   * run calls this at the start of every run, so the iteration limit and permissions are applied
   * each time, not only on the first run.
   */
  @VisibleForTesting
  fun initializeContext(context: InvocationContext): InvocationContext {
    // Replaces whatever maxIterations the caller passed with 1500 and keeps the other runConfig
    // fields.
    val newRunConfig = context.runConfig.copy(maxIterations = 1500)

    // Builds a new context with the raised run config and copies each listed field from the
    // incoming context.
    val contextWithRunConfig =
      InvocationContext.create(
        project = context.project,
        sessionId = context.sessionId,
        model = context.model,
        runConfig = newRunConfig,
        generationConfig = context.generationConfig,
        changes = context.changes,
        agentTaskId = context.agentTaskId,
        imageAttachments = context.imageAttachments,
        contextCompressionRecorder = context.contextCompressionRecorder,
        tokenUsageReporter = context.tokenUsageReporter,
        sessionStorage = context.sessionStorage,
        agentFolder = context.agentFolder,
        getFilesWithRecentlyRevertedChanges = context.getFilesWithRecentlyRevertedChanges,
      )
    // A new permission checker is built on every run, so permissions granted in one run do not
    // carry over to the next.
    return contextWithRunConfig.withPermissions(getPregrantedPermissions(context.project))
  }

  /**
   * The body runs only when the returned flow is collected, so agent initialization happens at
   * collection time, not when run returns.
   */
  override suspend fun run(context: InvocationContext, prompt: Prompt): Flow<Content> = flow {
    // Shadowing the parameter makes the rest of the body use the context with the raised limit and
    // pre-granted permissions.
    @Suppress("NAME_SHADOWING") val context = initializeContext(context)

    // True on the first run and on the first run after close. Otherwise the existing agents are
    // reused.
    if (managerAgent == null) {
      initializeAgents(context)
      ipaLogger.debug("started all agents", "")
    }

    // Retrieve any image content from the context.
    val imagePromptHistory = buildPromptWithImageBlobFromContext(context)

    // Update the prompt with the image content. Include it only for the current run.
    val prompt = if (imagePromptHistory != null) appendPrompt(context.project, prompt,
                                                              imagePromptHistory) else prompt
    // Execute using manager agent
    ipaLogger.debug("calling manager agent", prompt.messages.formatAsPrettyString())
    try {
      // Forwards each item from the planning agent to this flow's collector in order, and finishes
      // when the planning agent's flow completes.
      managerAgent!!.run(context, prompt).onEach { emit(it) }.collect()
    } catch (ce: CancellationException) {
      // Cancellation is logged and then rethrown so that it still reaches the caller. Other
      // exceptions pass through without this log.
      ipaLogger.debug("manager run cancelled (catch)", ce.message ?: "")
      throw ce
    } finally {
      // Runs whether the manager run completes, is cancelled or fails.
      ipaLogger.debug("finished manager agent run", "")
    }
  }

  /**
   * Closes the IPA.
   *
   * This method cleans up any resources held by the ImportProjectAgent.
   */
  fun close() {
    // Cancels the coroutines started in the old scope before the disposable that holds the logging
    // session and artifact listener is disposed.
    scope.cancel()
    Disposer.dispose(disposable)
    // Fresh instances let a later run build the agents again.
    scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The new disposable is registered under the project only when initializeAgents runs again.
    disposable = Disposer.newDisposable("ImportProjectAgent")
    // If no run ever reached initializeAgents, there is no session to end, and managerAgent is
    // already null.
    if (::loggingSessionId.isInitialized) {
      agentLoggerFactory.endSession(loggingSessionId)
      managerAgent = null
    }
  }

  /**
   * Returns the list of [Tool] instances to be used by the critic agent.
   *
   * @return A list of [Tool]s for the critic agent.
   */
  private fun getToolsForCriticAgent(project: Project): List<Tool<*>> =
    listOfNotNull(
      ListDevicesToolV1(),
      ConnectDeviceToolV1(),
      LogcatToolV1(),
      UiStateToolV1(),
      AdbShellInputToolV1(),
      WaitToolV1(),
      ReadFileOutlineToolV1(),
      ReadFileToolV1(),
      ListFilesToolV1(),
      ReplaceFileContentToolV1(),
      RenderComposePreviewV1Tool(),
      ComposePreviewVisualComparisonJudgeV1Tool(),
      getUiToolsSkillTool(),
    ) + getToolsSets(project, ToolSetId.SYNC_PROJECT, ToolSetId.BUILD_PROJECT, ToolSetId.DEPLOY)

  /**
   * Returns true when [GenerateImageToolV1] should be available.
   */
  private fun isGenerateImageToolV1Available() =
    GeminiApiKeyService.getInstance().getGeminiApiKey() != null
}
