/*
 * Implements the chat panel's slash commands as one singleton: each public method takes the
 * argument words (and, for some, the panel's Environment) and returns a Result whose text uses
 * markdown and whose status marks success. Model switching runs through model(), which devMode()
 * reuses for on, off and backing-model names, and fullDisplayName() formats the outcome. tools()
 * embeds the nested-list output of mcp(), and both use parseToolOutputOptions for filters and
 * describeTools for layout. The copy, save and history commands read conversation data per
 * response mode from HistoryManager, while copyprompt and copyresponse read the lastPrompt and
 * lastResponse fields.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.FeedbackSubmitter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.internal.SelectModelAction
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.defaultModelId
import com.android.studio.ml.bot.history.HistoryManager
import com.android.studio.ml.devmode.DevModeCache
import com.android.studio.ml.devmode.DevModeDataType
import com.android.studio.ml.devmode.DevModeModelProvider
import com.android.studio.ml.devmode.DevModePlayback
import com.android.studio.ml.devmode.setDevModeBackendModel
import com.android.studio.ml.util.truncate
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.mcp.McpHost
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.intellij.ide.BrowserUtil
import com.intellij.ide.actions.AboutDialog
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.ex.ApplicationInfoEx
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowManagerEx
import com.intellij.util.PlatformUtils
import com.intellij.util.io.URLUtil
import com.intellij.util.ui.TextTransferable

import java.awt.Component
import java.awt.Container
import java.io.File

import kotlin.io.path.absolutePathString
import kotlin.io.path.nameWithoutExtension

import kotlinx.coroutines.runBlocking

/** Command handling implementations the AI Assistant chat panel supports */
object BotCommands : Commands {

  private val logger = Logger.getInstance(BotCommands::class.java)

  /** Last user prompt, if any */
  var lastPrompt: String? = null

  /** Last LLM reponse, if any */
  var lastResponse: String? = null

  /**
   * Builds the label used in "talking to" replies: the provider's display name, then for a
   * dev-mode provider its inner modelProvider's name in parentheses, then the aida.chat.modelid
   * system property in parentheses when an AidaModelProvider serves the chat directly or as the
   * dev-mode backend. For example, a dev-mode provider over an Aida backend with the property set
   * gives "Name (Inner) (Id)".
   */
  private fun fullDisplayName(modelProvider: ModelProvider): String {
    // Read on every call, so an id set by model()'s two-word "2.5 …" forms shows up in the very
    // next reply.
    val modelId = System.getProperty("aida.chat.modelid")

    val result = java.lang.StringBuilder()
    result.append(modelProvider.displayName())

    if (modelProvider is DevModeModelProvider) {
      result.append(" (")
      result.append(modelProvider.modelProvider.displayName())
      result.append(')')
    }

    if (
      modelId != null &&
        (modelProvider is AidaModelProvider ||
          (modelProvider is DevModeModelProvider && modelProvider.backend is AidaModelProvider))
    ) {
      // Only the two ids that model() can set get a friendlier name; any other id is shown exactly
      // as stored.
      val nicerName =
        when (modelId) {
          "gemini_2_5_pro_sc" -> "Gemini 2.5 Pro"
          "gemini_2_5_flash_sc" -> "Gemini 2.5 Flash"
          else -> modelId
        }
      result.append(" (").append(nicerName).append(')')
    }

    return result.toString()
  }

  /**
   * Dispatches on the first argument, ignoring case. With no arguments it calls itself twice and
   * joins the info text and the help text with a horizontal rule. A word that matches no
   * subcommand is tried as a model name and handed to model(), so a provider name switches the
   * backing model; anything else reaches the error at the end.
   */
  fun devMode(arguments: List<String>): Result {
    if (arguments.isEmpty()) {
      return devMode(listOf("--help")).let { help ->
        devMode(listOf("info")).let { info -> Result("${info.message}\n\n---\n\n${help.message}", status = true) }
      }
    }
    when (arguments[0].lowercase()) {
      "--help" -> {
        // Enum entries are backtick-quoted and joined with "|" so the help lists the valid values
        // inline.
        val playbackModes = DevModePlayback.entries.joinToString("|") { "`$it`" }
        val saveModes = DevModeDataType.entries.joinToString("|") { "`$it`" }
        val modelNames = SelectModelAction.getAvailableModelProviderNames().joinToString { "`${it}`" }
        return Result(
          """
            Valid arguments:

            * `on`|`off`: Turn dev mode on and off
            * `playback` $playbackModes: Controls replay behavior for cached entries. The test
            modes will throw exceptions if a query is not found in the cache.
            * `autoSave` <$saveModes|all|on|off>: Turn auto-save for the given feature type on/off
            * `saveLast` [$saveModes]: When auto save is off, saves the last response
            * `load` <*absolute path*`.jsonl`>: Loads the given cache, replacing current and turning off auto-save modes
            * `prune` <*absolute path*`.jsonl`>: Saves only the items that have been accessed from the cache in this session
            * `info`: This message
            * $modelNames: Switch to the given backing model
            """
            .trimIndent(),
          status = true,
        )
      }
      "info" -> {
        val activeModel = ActiveModelProvider.getInstance().currentOrNull()
        val message =
          """
        Dev mode on: ${activeModel is DevModeModelProvider}

        Active model: $activeModel

        Auto save: ${DevModeDataType.toPersistentString(DevModeDataType.autoSave)}

        Behavior: ${DevModePlayback.behavior.name}
        """
            .trimIndent()

        return Result(message, status = true)
      }
      "on" -> {
        // model() with "devmode" wraps the active provider in the dev-mode provider and keeps the
        // previous provider as its backend.
        return model(listOf("devmode"))
      }
      "off" -> {
        // A trailing "!" makes model() force a full switch; without it, model() would only swap
        // the backend and stay in dev mode.
        ActiveModelProvider.getInstance().currentOrNull()?.let { currentModel ->
          if (currentModel is DevModeModelProvider) {
            val backingModel = currentModel.backend
            return model(listOf(backingModel.displayName() + "!"))
          }
        }
        // Also reached when no model is active at all.
        return Result("Not in dev mode", status = false)
      }
      "savelast",
      "save" -> {
        // With a second argument only the named data types are saved; otherwise an empty set goes
        // to saveLast. The saved question is cut to 100 characters for the reply.
        val question =
          DevModeCache.saveLast(
            if (arguments.size == 2) DevModeDataType.toDataTypes(arguments[1]) else emptySet()
          )
        return Result("Saved last question (${question?.truncate(100)})", status = true)
      }
      "load" -> {
        // Auto-save is cleared before the arguments are checked, so even a failed load leaves it
        // off.
        DevModeDataType.autoSave = setOf()

        if (arguments.size == 2) {
          val file = File(arguments[1])
          // isFile is false both for missing paths and for directories.
          if (!file.isFile) {
            return Result("No such file: $file", status = false)
          }
          val count = DevModeCache.storage.load(file)

          return Result("Loaded $count entries", status = true)
        }

        return Result("Expected file path", status = false)
      }
      "prune" -> {
        // Without a path the result goes to .dev-cache-pruned.jsonl in the user's home directory;
        // an existing file there is deleted first so prune starts from an empty file.
        val path =
          if (arguments.size == 2) arguments[1]
          else File(System.getProperty("user.home"), ".dev-cache-pruned.jsonl").path
        val file = File(path)
        if (file.isFile) {
          file.delete()
        }
        val count = DevModeCache.storage.prune(file)
        return Result("Pruned cache and stored $count entries", status = true)
      }
      "autosave" -> {
        // A missing mode becomes the empty string and is passed to toDataTypes unchanged.
        val mode = if (arguments.size == 2) arguments[1] else ""
        DevModeDataType.autoSave = DevModeDataType.toDataTypes(mode)
        return Result("Toggled autoSave to ${DevModeDataType.toPersistentString(DevModeDataType.autoSave)}")
      }
      "playback" -> {
        return setBehavior(if (arguments.size == 2) arguments[1] else "")
      }
      else -> {
        // The name is normalized only for the lookup; the raw argument, including any "!" marker,
        // goes to model() so its force handling still applies.
        val name = arguments[0].normalizeModelNameInput()
        val provider = SelectModelAction.findModelProviderByName(name)
        if (provider != null) {
          return model(listOf(arguments[0]))
        }
      }
    }

    return Result("Unknown dev mode argument ${arguments[0]}; try --help.", status = false)
  }

  /**
   * toBehavior returns null when no playback entry matches; then the valid entries are listed,
   * otherwise the behavior is applied and the given name is echoed.
   */
  private fun setBehavior(name: String): Result {
    val newBehavior = with(DevModePlayback) { name.toBehavior() }
    if (newBehavior != null) {
      DevModePlayback.setBehavior(newBehavior)
      return Result("Switched to dev cache mode $name", status = true)
    }
    return Result(
      "Invalid dev cache behavior name $name, expected one of ${DevModePlayback.entries.joinToString { "`$it`" }}.",
      status = false,
    )
  }

  /**
   * Lists the built-in tools from ToolsProvider, sorted by name and narrowed by any regex filters
   * parsed from the arguments, then adds MCP servers and their tools from mcp() in nested-list
   * form. MCP text is used only when mcp() reports OK; with no MCP clients mcp() returns an empty
   * success, so nothing is added.
   */
  fun tools(environment: Environment, arguments: List<String>): Result {
    val mcpResults = mcp(environment, arguments, nestedList = true).let { result ->
      if (result.status == InterpreterResult.Status.OK) {
        result.message
      } else null
    }

    val tools = ToolsProvider.tools.sortedBy { it.name }
    val options = arguments.parseToolOutputOptions()
    val filters = options.filters
    val sb = StringBuilder()
    var filteredTools = tools
    // A tool is kept when any filter matches inside its name or its description.
    if (filters.isNotEmpty()) {
      filteredTools =
        filteredTools.filter { tool ->
          filters.any { filter ->
            filter.containsMatchIn(tool.name) || filter.containsMatchIn(tool.description)
          }
        }
      if (filteredTools.isEmpty()) {
        // The "no tools" notice appears only when MCP produced nothing, since MCP matches may
        // still follow.
        if (mcpResults == null) {
          sb.append(
            "No available tools contain any of the following words in their descriptions: ${
            arguments.joinToString(", ") { "`$it`" }
          }\n"
          )
        }
      } else {
        sb.append(
          "Available tools matching ${
          arguments.joinToString(" or ")
        }:\n"
        )
      }
    } else {
      sb.append("Available tools:\n")
    }

    // With full descriptions a blank line separates the header from the first multi-line entry.
    if (options.fullDescriptions) {
      sb.append("\n")
    }

    // describeTools takes name/description pairs, so built-in and MCP tools share one renderer.
    describeTools(sb, filteredTools.map { Pair(it.name, it.description) }, options)

    if (mcpResults != null) {
      sb.append(mcpResults)
    }

    return Result(sb.toString(), status = true)
  }

  /**
   * The words are joined with spaces again so CallParser sees the whole call text, including
   * quoted values that contain spaces, and runs it against the project. Only statuses other than
   * OK and UNKNOWN_RESPONSE_STATUS count as failure.
   */
  fun invoke(arguments: List<String>, environment: Environment): Result {
    if (arguments.isEmpty()) {
      return Result(
        "Expected a tool name (for example, `/invoke write_file(absolutePath=\"/path/to/file.txt\",text=\"content\"`)",
        status = false,
      )
    }

    val argument = arguments.joinToString(" ")
    val parser = CallParser(argument)
    val response = parser.execute(environment.project)
    if (
      response.executionStatus != Response.ToolExecutionStatus.OK &&
        response.executionStatus != Response.ToolExecutionStatus.UNKNOWN_RESPONSE_STATUS
    ) {
      // The failure text falls back from error to status, then to "failed".
      return Result(response.error ?: response.status ?: "failed", status = false)
    }

    // A non-blank error wins over status: error "boom" gives "boom", while an empty error with
    // status "{…}" gives the status.
    val result =
      response.error?.let { if (it.isNotBlank()) it else response.status } ?: response.status

    // The first character only suggests JSON; prettyPrintJson returns the text unchanged when it
    // doesn't parse. A successful result is then placed in a json code fence.
    val outputResult =
      if (result?.let { it.startsWith('[') || it.startsWith('{') } == true) {
        prettyPrintJson(result)
      } else {
        result
      }

    return Result("```json\n$outputResult\n```", status = true)
  }

  /**
   * With no arguments it reports the active model, and "--list" lists the provider names.
   * Otherwise one normalized name is resolved, with two-word forms: "2.5 flash" and "2.5 pro", and
   * "devmode <backend>". When dev mode is active and one unforced name is given, only the dev-mode
   * backend changes.
   */
  fun model(arguments: List<String>): Result {
    val oldModel = ActiveModelProvider.getInstance().currentOrNull()
    // With no arguments and no active model, control goes on to the checks below and ends with the
    // single-argument error.
    if (arguments.isEmpty() && oldModel != null) {
      return Result("You're talking to ${fullDisplayName(oldModel)}")
    } else if (arguments.size == 1 && arguments[0] == "--list") {
      return Result(
        "Available models: ${SelectModelAction.getAvailableModelProviderNames()}",
        status = true,
      )
    }

    val model: String
    // Both "2.5" forms store a concrete id in a JVM system property, which fullDisplayName reads
    // later; the provider comes from the first word, which normalizes to "codey".
    if (arguments.size == 2 && arguments[0] == "2.5" && arguments[1] == "flash") {
      System.setProperty("aida.chat.modelid", "gemini_2_5_flash_sc")
      model = arguments[0].normalizeModelNameInput()
    } else if (arguments.size == 2 && arguments[0] == "2.5" && arguments[1] == "pro") {
      System.setProperty("aida.chat.modelid", "gemini_2_5_pro_sc")
      model = arguments[0].normalizeModelNameInput()
    } else if (arguments.size == 1 || (arguments.size == 2 && arguments[0].normalizeModelNameInput() == "devmode")) {
      model = arguments[0].normalizeModelNameInput()
    } else {
      return Result("Expected a single model name argument", status = false)
    }

    // The raw first argument is checked, because normalizeModelNameInput strips the "!".
    val force =
      arguments[0].endsWith('!') // Allow people to override/break out of dev mode

    // The full switch runs when dev mode is not active, when forced, or when two words were given;
    // otherwise the else branch only replaces the backend of the current dev-mode provider.
    if (oldModel !is DevModeModelProvider || force || arguments.size != 1) {
      // The active provider folds a new provider into a dev-mode one; only a cleared one is replaced.
      if (force && oldModel is DevModeModelProvider && SelectModelAction.findModelProviderByName(model) != null) ActiveModelProvider.getImpl().setModelProvider(null)
      if (!(SelectModelAction.setActiveModelProvider(model))) {
        return Result(
          "Unexpected: couldn't find model for $model. Available models: ${SelectModelAction.getAvailableModelProviderNames()}",
          status = false,
        )
      }
      // Read again after the switch because setActiveModelProvider reports only whether it
      // succeeded.
      val newModel = ActiveModelProvider.getInstance().currentOrNull()

      if (newModel is DevModeModelProvider) {
        // The backend is the second argument when one is given. Otherwise it is the provider that
        // was active before, so "/model dev" keeps the same model behind the cache. If that
        // provider was itself a dev-mode one, the command returns a notice instead of nesting dev
        // mode inside dev mode.
        val targetBackendModel =
          if (arguments.size >= 2) {
            val backendModelName = arguments[1].normalizeModelNameInput()
            val backendModel = SelectModelAction.findModelProviderByName(backendModelName)
            if (backendModel == null) {
              return Result(
                "Couldn't find backing model for $backendModelName. Available models: ${SelectModelAction.getAvailableModelProviderNames()}",
                status = false,
              )
            }
            backendModel
          } else {
            if (oldModel is DevModeModelProvider) {
              return Result(
                "Already in dev mode; to switch to a separate backing model, supply second argument",
                status = true,
              )
            }
            oldModel
          }

        // oldModel is null when nothing was active before; then no backend is set.
        if (targetBackendModel != null) {
          setDevModeBackendModel(newModel, targetBackendModel)
        }
      }

      // If no provider is current after the switch, control reaches the final reply, which
      // describes oldModel.
      if (newModel != null) {
        return Result("Now talking to ${fullDisplayName(newModel)}.")
      }
    } else {
      // Dev mode stays on: the named provider becomes the backend of the current dev-mode
      // provider, and picking dev mode itself is refused.
      val newModel = SelectModelAction.findModelProviderByName(model)
      if (newModel == null) {
        return Result("Unexpected: couldn't find model for $model", status = false)
      }

      if (newModel is DevModeModelProvider) {
        return Result("Already in dev mode.", status = false)
      }

      setDevModeBackendModel(oldModel, newModel)

      return Result("Now talking to ${fullDisplayName(oldModel)}.")
    }

    return Result(
      if (oldModel != null) {
        "Now talking to ${fullDisplayName(oldModel)}."
      } else {
        "Not talking to any model."
      }
    )
  }

  /**
   * Matches aliases after lowercasing and dropping one trailing "!": "DEV!" becomes "devmode" and
   * "1.5" becomes "geminilongcontext". Names that are not aliases keep their original case and
   * only lose the "!".
   */
  private fun String.normalizeModelNameInput(): String {
    return when (this.lowercase().removeSuffix("!")) {
      // Aliases for model names
      "demo",
      "dev" -> "devmode"
      "lcw",
      "1.5" -> "geminilongcontext"
      "1.0",
      "2.5",
      "aida" -> "codey"
      else -> removeSuffix("!") // Strip the force-switch marker
    }
  }

  /** Handles the `/help` command in the AI Assistant chat panel. */
  fun help(arguments: List<String>): Result {
    logger.debug("Help command triggered. Arguments: $arguments")

    val result = helpMessage(arguments)
    return Result(result)
  }

  /**
   * Builds the help text from CommandRegistry, showing experimental commands only when the flag
   * allows them. Each entry shows the name and aliases as code, the parameters in italics if any,
   * and the description after a markdown line break.
   */
  fun helpMessage(arguments: List<String>): String {
    val experimentalActionsEnabled = StudioBotFlags.getInstance().areExperimentalSlashActionsEnabled()
    logger.debug("Collecting actions. Experimental enabled? $experimentalActionsEnabled")

    val actions = CommandRegistry.commands.filter { e ->
      !(!experimentalActionsEnabled && e.isExperimental)
    }
    logger.debug("Actions collected:\n${actions.joinToString("\n"){"$it"}}")

    val builder = StringBuilder()
    val filters = arguments.map { it.removePrefix("/") }
    for (action in actions) {
      // Without arguments hidden commands are skipped; with arguments only commands whose primary
      // name is listed are shown, hidden ones included. For example "/help /save" shows just save,
      // and aliases never match.
      if (action.hidden && filters.isEmpty() || (filters.isNotEmpty() && !filters.contains(action.name))) {
        continue
      }
      builder.append((listOf(action.name) + action.aliases).joinToString(", ") { "`/$it`" })
      if (action.parameters.isNotEmpty()) {
        builder.append(" *").append(action.parameters).append("*")
      }
      builder.append("  \n").append(action.description).append("\n\n")
    }
    // trim removes the blank lines left after the last entry.
    val result = builder.toString().trim()

    logger.debug("Final /help output:\n\n$result")
    return result
  }

  /** Handles the `/close` command in the AI Assistant chat panel. */
  fun close(project: Project): Result {
    // Only hides the tool window; nothing else is reset here.
    ToolWindowManagerEx.getInstanceEx(project).hideToolWindow("StudioBot", false)
    return Result()
  }

  /** Handles the `/about` command in the AI Assistant chat panel. */
  fun about(environment: Environment): Result {
    // Assembles the product name, response mode, chosen chat model, IDE name and edition, then the
    // IDE's extended about text inside a code fence. The model line is left out when a non-default
    // model id doesn't resolve through ChatModelProvider. bug() reuses this text for its report.
    val branding = ProductBrandingProvider.getInstance()
    val message = buildString {
      append(branding.productName)
      if (branding.isPreview) {
        append(" (Preview)")
      }
      append("\n\n")

      append("Mode: ${environment.responseMode.displayName}\n\n")

      val modelId = StudioBotAppSettings.getInstance().chatModelId
      if (modelId == defaultModelId) {
        append("Model: Default model\n\n")
      } else {
        val model = ChatModelProvider.model(modelId.providerName, modelId.id)
        if (model != null) {
          append("Model: ${model.config().displayName}\n\n")
        }
      }

      val appName = ApplicationInfoEx.getInstanceEx().fullApplicationName
      append("IDE: ").append(appName)
      val editionName = ApplicationNamesInfo.getInstance().getEditionName()
      if (editionName != null) {
        append(" ($editionName)")
      }
      append("\n\n")

      append("```")
      append(AboutDialog(environment.project).getExtendedAboutText())
      append("```")
    }

    return Result(message, true)
  }

  /** Handles the `/bug` command in the AI Assistant chat panel. */
  fun bug(environment: Environment, arguments: List<String>): Result {
    // A registered FeedbackSubmitter takes precedence; a prefilled browser report is used only
    // when none is available and the platform prefix matches below.
    if (FeedbackSubmitter.isAvailable()) {
      FeedbackSubmitter.getInstance().showFeedbackDialog()
      return Result("Launched feedback action", true)
    }

    if ("AndroidStudio" == PlatformUtils.getPlatformPrefix()) {
      val args = arguments.joinToString(" ")
      // requireProfileInfo is called on the current authentication state, and whether the
      // signed-in email ends with a certain domain picks one of two component/template pairs for
      // the report.
      val isGoogler: Boolean =
        Authenticator.current().authenticationState.value
          .requireProfileInfo()
          .email
          .endsWith("@google.com")

      val project: Project = environment.project
      val message =
        """
        ####################################################
        Please describe your bug.
        **Important**: Don't file bugs on model quality here. These
        reports should be limited to actual bugs in the IDE features.
        For model issues, use the Up/Down buttons on the chat/agent
        responses instead.
        ####################################################
        """
          .trimIndent()
          .plus("\n")
      // The URL holds the placeholders $STUDIO_VERSION and $DESCR, which are filled in after
      // encoding below. The description starts with the user's arguments, if any, plus an encoded
      // newline, then the instructions, then a fenced block that receives the about text.
      val url =
        "https://issuetracker.google.com/issues/new?component=${if (isGoogler) "1312333&template=1780296" else "192708&template=840533"}&foundIn=\$STUDIO_VERSION&format=MARKDOWN&description=${if(!args.isBlank()) "${URLUtil.encodeURIComponent(args.trim())}%0A" else ""}${URLUtil.encodeURIComponent(message)}%0A%60%60%60%0A\$DESCR%60%60%60"
      val version = ApplicationInfo.getInstance().strictVersion
      // Fences are removed and double newlines collapsed so the about text fits inside the
      // report's single code block.
      val aboutInfo = about(environment).message.replace("```", "").replace("\n\n", "\n")

      BrowserUtil.browse(
        url
          .replace("\$STUDIO_VERSION", URLUtil.encodeURIComponent(version))
          .replace("\$DESCR", URLUtil.encodeURIComponent(aboutInfo)),
        project,
      )

      return Result("Opened browser", true)
    }

    return Result("No feedback channel registered for this edition", false)
  }

  /**
   * Parses with Gson and serializes again with pretty printing; used for invoke output and for MCP
   * input schemas.
   */
  private fun prettyPrintJson(json: String): String {
    val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    val je: JsonElement
    try {
      je = JsonParser.parseString(json)
    } catch (_: JsonParseException) {
      // Not valid JSON; return it unchanged
      return json
    }
    return gson.toJson(je)
  }

  /** Handles the `/mcp` command in the AI Assistant chat panel. */
  fun mcp(
    environment: Environment,
    arguments: List<String>,
    nestedList: Boolean = false,
  ): Result {
    // Lists the MCP clients from the project's McpHost with their tools, filtered the same way as
    // tools(). With no clients the nested form returns an empty success; the standalone command
    // opens the setup docs and names the expected mcp.json in the config directory.
    val host = McpHost.getInstance(environment.project)
    val options = arguments.parseToolOutputOptions(isMcp = true)
    val clients = host.clients
    if (clients.isEmpty()) {
      if (nestedList) {
        return Result("", true)
      }

      val url = "https://developer.android.com/studio/preview/gemini/agent-mode#add-mcp"
      BrowserUtil.browse(url, environment.project)
      val config = PathManager.getConfigDir().resolve("mcp.json")

      return Result("No MCP servers configured in $config.\nOpened documentation in your browser:\n$url", false)
    }

    // runBlocking blocks the calling thread until every client's listTools returns; a null tool
    // list counts as empty.
    val clientsToTools = runBlocking {
      clients.associateWith { client ->
        client.listTools()?.tools ?: listOf()
      }
    }
    val filters = options.filters
    var filteredClients = clients
    // A client is kept when any filter matches its server name or any of its tools' names or
    // descriptions; missing server info and missing descriptions are matched as empty strings.
    if (filters.isNotEmpty()) {
      filteredClients = filteredClients.filter { client ->
        val tools = clientsToTools[client] ?: listOf()
        filters.any { filter ->
          filter.containsMatchIn(client.serverVersion?.name ?: "") ||
          tools.any { tool -> filters.any {
            filter -> filter.containsMatchIn(tool.name) || filter.containsMatchIn(tool.description ?: "")} }
        }
      }
      if (filteredClients.isEmpty()) {
        return Result(
          "No available clients or tools contain any of the following words in their descriptions: ${filters.joinToString(", ")}\n",
          false,
        )
      }
    }

    val builder = StringBuilder()
    // In the nested form each server is a bullet. Otherwise it is a "###" heading for compact
    // listings or a "##" heading with full descriptions, followed by the server version. Clients
    // without server info get a plain "Client" line.
    for (client in filteredClients) {
      val serverVersion = client.serverVersion
      if (serverVersion != null) {
        if (nestedList) {
          builder.append("* MCP: ${serverVersion.name}")
        } else {
          builder.append("##")
          if (!options.fullDescriptions) {
            builder.append("#")
          }
          builder.append(" `${serverVersion.name}`")
          builder
            .append(" (${serverVersion.version})")
            .append('\n')
        }
      } else {
        builder.append("Client").append('\n')
      }
      builder.append('\n')

      var tools = clientsToTools[client] ?: continue

      // Tools are filtered again, so a client matched only by its server name keeps its heading
      // but shows no tool list.
      if (filters.isNotEmpty()) {
        tools = tools.filter { tool ->
          filters.any { filter -> filter.containsMatchIn(tool.name) || filter.containsMatchIn(tool.description ?: "") }
        }
      }

      if (tools.isEmpty()) {
        continue
      }

      val sb = StringBuilder()
      // With schema output, the input-schema properties are pretty-printed into an indented json
      // fence that replaces the description, unless full descriptions were asked for and a
      // description exists. In that case options are forced to full descriptions so the multi-line
      // schema prints whole, and the nested form indents by two spaces under its bullet.
      describeTools(sb, tools.map { tool ->
        var desc = tool.description
        if (options.includeSchema) {
          val json = tool.inputSchema.properties.toString()
          val prettyJson = "```json\n${prettyPrintJson(json).trim()}\n```"
          val lines = prettyJson.lines().joinToString("\n") { "  $it" }
          desc = if (desc == null || !options.fullDescriptions) {
            lines
          } else {
            "$desc\n\n$lines\n"
          }
        }
        Pair(tool.name, desc)
      }, if (options.includeSchema && (!options.fullDescriptions || options.noDescriptions)) options.copy(fullDescriptions = true, noDescriptions = false) else options,
        indent = if (nestedList) "  " else "")
      builder.append(sb.toString())

      // A blank line separates clients only in the standalone form.
      if (!nestedList) {
        builder.append('\n')
      }
    }
    return Result(builder.toString(), true)
  }

  /** Handles the `/history` command in the AI Assistant chat panel. */
  fun history(environment: Environment): Result {
    // Numbers the stored queries from 1 and skips entries without a query; the two spaces before
    // each newline make markdown break the line.
    val queryList: List<String> = environment.queryHistory.mapNotNull { it.query }

    val sb = StringBuilder()
    if (queryList.isNotEmpty()) {
      for (i in queryList.indices) {
        sb.append("${(i + 1)}) ${queryList[i]}  \n")
      }
    } else {
      sb.append("(No history)")
    }
    return Result(sb.toString().trim())
  }

  /** Handles the `/copy` command in the AI Assistant chat panel. */
  fun copy(arguments: List<String>, responseMode: ResponseMode): Result {
    // Copies the conversation of the given response mode as text. "--last N" passes N as the
    // count; "--last" with nothing after it is ignored, a non-numeric N fails, and "--no_markdown"
    // switches to plain text. Other arguments are ignored.
    val historyManager = ApplicationManager.getApplication().service<HistoryManager>()
    val history = historyManager.getHistory(responseMode)

    // Int.MAX_VALUE is the count passed on when --last is absent.
    var count = Int.MAX_VALUE
    var markdown = true
    run {
      var i = 0
      val n = arguments.size
      while (i < n) {
        val argument = arguments[i]
        if (argument == "--last" && i < n - 1) {
          i++
          count = arguments[i].toIntOrNull() ?: return Result("Invalid count", status = false)
        } else if (argument == "--no_markdown") {
          markdown = false
        }
        i++
      }
    }

    val message = getConversationAsText(history, count, markdown)
    val textTransferable = TextTransferable(message)
    CopyPasteManager.getInstance().setContents(textTransferable)
    return Result("Saved conversation to clipboard")
  }

  /**
   * Copies lastPrompt exactly as stored, or reports that none is set.
   */
  fun copyprompt(arguments: List<String>, responseMode: ResponseMode): Result {
    val lastQuery = lastPrompt ?: return Result("No prompt in history.")
    CopyPasteManager.getInstance().setContents(TextTransferable(lastQuery))
    return Result("Saved last prompt to clipboard")
  }

  /**
   * Same as copyprompt, but reads lastResponse.
   */
  fun copyresponse(arguments: List<String>, responseMode: ResponseMode): Result {
    val lastResponse = this.lastResponse ?: return Result("No response in history.")
    CopyPasteManager.getInstance().setContents(TextTransferable(lastResponse))
    return Result("Saved last response to clipboard")
  }

  /** Handles the `/save` command in the AI Assistant chat panel. */
  fun save(environment: Environment, arguments: List<String>): Result {
    // Accepts options and at most one path. Any "--no…" or "--skip…" option containing "icon" or
    // "color" sets the matching skip flag, and "--last N" or "--last=N" sets the count; other "--"
    // options and a second path are errors.
    var path: String? = null

    var skipIcons = false
    var skipColors = false
    var count = Int.MAX_VALUE
    var i = 0
    val n = arguments.size
    while (i < n) {
      val argument = arguments[i]
      if (argument.startsWith("--")) {
        if (argument.startsWith("--no") || argument.startsWith("--skip")) {
          if (argument.contains("icon")) {
            skipIcons = true
          } else if (argument.contains("color")) {
            skipColors = true
          } else {
            return Result("Unexpected argument $argument", status = false)
          }
        } else if (argument == "--last" && i < n - 1) {
          i++
          count = arguments[i].toIntOrNull() ?: return Result("Invalid count", status = false)
        } else if (argument.startsWith("--last=")) {
          val value = argument.substringAfter("=")
          val number = value.toIntOrNull()
          if (number == null) {
            return Result("Invalid count", status = false)
          }
          count = number
        } else {
          return Result("Unexpected argument $argument", status = false)
        }
      } else {
        if (path != null) {
          return Result("Only pass one path; found both $path and $argument", status = false)
        }
        path = argument
      }
      i++
    }

    // The extension picks the format: "a.html" gives HTML, "a.txt" gives plain text, and any other
    // path or no path gives markdown (".md").
    val html = if (path != null) path.endsWith(".html") else false
    val markdown = !html && if (path != null) !path.endsWith(".txt") else true
    val outpath = getOutputFile(path, "gemini-conversation", if (html) ".html" else if (markdown) ".md" else ".txt")
    val pathUrl = outpath.absolutePathString()
    val actualSave = StringBuilder("Saved conversation to clipboard and to ")

    val historyManager = ApplicationManager.getApplication().service<HistoryManager>()
    val history = historyManager.getHistory(environment.responseMode)
    val result = if (html) {
      getConversationAsHtml(environment.project, history, count, skipIcons, skipColors)
    } else {
      getConversationAsText(history, count, markdown)
    }
    val file = outpath.toFile()
    file.writeText(result)

    actualSave.append("[${outpath}](file://$pathUrl)")

    // With no path the markdown file gets an HTML copy beside it with the same base name; html is
    // false here because it requires a path.
    if (path == null) {
      assert(!html)
      // Also save an HTML version next to the default output
      val parent = outpath.parent
      val htmlPath = parent.resolve(outpath.fileName.nameWithoutExtension + ".html")
      val htmlResult = getConversationAsHtml(environment.project, history, count, skipIcons, skipColors)
      val htmlFile = htmlPath.toFile()
      htmlFile.writeText(htmlResult)

      actualSave.append(" and [${htmlPath}](file://${htmlPath})")
    }

    // The clipboard receives the same result text that went to the main file.
    val textTransferable = TextTransferable("", result)
    CopyPasteManager.getInstance().setContents(textTransferable)

    return Result(actualSave.toString())
  }

  /**
   * Clears only the history of the given response mode.
   */
  fun clearBotHistory(mode: ResponseMode) {
    val historyManager = ApplicationManager.getApplication().service<HistoryManager>()
    historyManager.clearHistory(mode)
  }

  /**
   * Depth-first search of the AWT tree: returns parent itself when it is an instance of clazz,
   * otherwise the first match among its children in order; a component that is not a Container
   * ends that branch.
   */
  private fun <T> findComponent(parent: Component, clazz: Class<T>): T? {
    if (clazz.isAssignableFrom(parent::class.java)) {
      @Suppress("UNCHECKED_CAST")
      return parent as T
    }

    if (parent !is Container) return null
    for (child in parent.components) {
      val found = findComponent(child, clazz)
      if (found != null) {
        return found
      }
    }
    return null
  }

}
