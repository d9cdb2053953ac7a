/*
 * Implements the handlers behind chat slash commands. Each handler takes the parsed arguments, and
 * usually an Environment exposing the project, history, session and response mode, and returns a
 * Result whose message is shown to the user. The listing handlers build markdown text, and tools
 * embeds the nested-list output of mcp. The copy and save handlers render conversation history to
 * the clipboard or to files. Export and import move a session's storage file through a base64 JSON
 * wrapper. The object holds lastPrompt and lastResponse as shared mutable state for copyprompt and
 * copyresponse, and several handlers block the caller with runBlocking on the IO dispatcher.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.FeedbackSubmitter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.ChatPromptMaker
import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.internal.SelectModelAction
import com.android.studio.ml.bot.configuration.QueryHistoryEntry
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.getContextCompressionRecorder
import com.android.studio.ml.bot.history.SessionManager
import com.android.tools.idea.studiobot.prompts.ContextCompressionRecorder
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.describe
import com.google.aiplugin.mcp.McpHost
import com.google.aiplugin.mcp.config.GlobalMcpServerRegistry
import com.google.aiplugin.mcp.id
import com.google.aiplugin.mcp.tools.toPromptFunction
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.intellij.ide.BrowserUtil
import com.intellij.ide.actions.AboutDialog
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.ex.ApplicationInfoEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ex.ToolWindowManagerEx
import com.intellij.util.PlatformUtils
import com.intellij.util.io.URLUtil
import com.intellij.util.ui.TextTransferable
import java.awt.Component
import java.awt.Container
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.io.path.nameWithoutExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** A collection of application-specific [Command] implementations. */
object BotCommands : Commands {
  /**
   * Used only for debug tracing of the /help flow.
   */
  private val logger = Logger.getInstance(BotCommands::class.java)

  /** The last prompt, if any. */
  var lastPrompt: String? = null

  /** The last response received, if any. */
  var lastResponse: String? = null

  /**
   * Appends a readable label for the chat model id system property, but only when the provider is
   * an AidaModelProvider. For example, display name "X" with property "gemini_2_5_flash_sc" yields
   * "X (Gemini 2.5 Flash)". An unknown id is shown verbatim in the parentheses.
   */
  private fun fullDisplayName(provider: ModelProvider): String {
    val model = System.getProperty("aida.chat.modelid")
    return StringBuilder().apply {
      append(provider.displayName())
      if (model != null && provider is AidaModelProvider) {
        append(
          " (" +
            when (model) {
              "gemini_2_5_pro_sc" -> "Gemini 2.5 Pro"
              "gemini_2_5_flash_sc" -> "Gemini 2.5 Flash"
              else -> model
            } +
            ')'
        )
      }
    }.toString()
  }

  /** Provides a list of available tools. */
  fun tools(environment: Environment, arguments: List<String>): Result {
    // Also gather available MCP tools.
    val mcpResults =
      mcp(environment, arguments, nestedList = true).takeIf { it.status == InterpreterResult.Status.OK }?.message

    // Tool names are sorted so the listing order is stable regardless of the order the provider
    // returns them in.
    var tools = ToolsProvider.getTools(environment.project).sortedBy { it.name }

    // The same arguments are parsed into regex filters and display options, and were already
    // passed to mcp above, so both listings are filtered identically.
    val options = parseToolOutputOptions(arguments)
    val filters = options.filters
    val sb = StringBuilder()
    if (filters.isNotEmpty()) {
      // A tool is kept when any filter matches either its name or its full description text.
      tools = tools.filter { tool ->
        filters.any { it.containsMatchIn(tool.name) || it.containsMatchIn(tool.describe()) }
      }
      if (tools.isEmpty()) {
        // Only report missing matches when the MCP servers produced no output either.
        if (mcpResults.isNullOrEmpty()) {
          // This message quotes the raw arguments rather than the parsed filters, and it is
          // omitted when MCP output exists so a match there is not contradicted.
          val textFilters = arguments.joinToString(", ") { "\"$it\"" }
          sb.append("No available tools contain any of the following words in their descriptions: $textFilters\n")
        }
      } else {
        val textFilters = arguments.joinToString(" or ")
        sb.append("Available tools matching $textFilters:\n")
      }
    } else {
      sb.append("Available tools:\n")
    }
    // Full descriptions get an extra blank line so the first multi-line entry is separated from
    // the header.
    if (options.fullDescriptions) {
      sb.append("\n")
    }
    describeTools(sb, tools.map { it.name to it.describe() }, options)

    // The mcp result is null when mcp reported failure, for example when a filter matched no
    // server, so nothing is appended in that case.
    if (mcpResults != null) {
      sb.append(mcpResults)
    }

    return Result(
      message = sb.toString(),
      success = true,
    )
  }

  /** Invokes a provided tool. */
  fun invoke(arguments: List<String>, environment: Environment): Result {
    // Without arguments there is nothing to parse, so the handler returns a usage example instead
    // of calling the parser.
    if (arguments.isEmpty()) {
      return Result(
        "Expected a tool name (for example, `/invoke write_file(absolutePath=\"/path/to/file.txt\",text=\"content\"`)",
        success = false,
      )
    }
    // Arguments were split on spaces upstream; they are rejoined so CallParser sees the original
    // call text, including quoted values with spaces.
    val query = arguments.joinToString(" ")
    val call = CallParser(query).execute(environment.project)
    val message: String
    val code: Boolean
    if (call.executionStatus == Response.ToolExecutionStatus.OK) {
      code = true
      // On success, a non-blank error string takes priority over the status as the text to show.
      // Text starting with a bracket or brace is treated as JSON and pretty-printed.
      val text = call.error?.takeIf { it.isNotBlank() } ?: call.status
      message =
        "```json\n${
          text?.let {
            if (it.startsWith("[") || it.startsWith("{")) {
              prettyPrintJson(it)
            } else {
              text
            }
          }
        }\n```"
    } else {
      // On failure, the error is preferred, then the status, then a generic word, so the message
      // is never null.
      code = false
      message = call.error ?: call.status ?: "failed"
    }
    return Result(
      message = message,
      success = code,
    )
  }

  /**
   * With no arguments, reports the current model. "--list" lists providers. "2.5 flash" or "2.5
   * pro" first sets the chat model id system property, and any other single word is a provider
   * name.
   */
  fun model(arguments: List<String>): Result {
    val currentProvider = ActiveModelProvider.getInstance().currentOrNull()
    if (arguments.isEmpty() && currentProvider != null) {
      return Result("You're talking to ${fullDisplayName(currentProvider)}")
    }
    // When no provider is active and there are no arguments, execution falls through to the size
    // check below and returns the single-argument error.
    if (arguments.size == 1 && arguments[0] == "--list") {
      return Result(
        "Available models: " + SelectModelAction.getAvailableModelProviderNames(),
        success = true
      )
    }

    // For the two-word forms, only the system property changes here. The first word, "2.5", then
    // goes through the same provider lookup below as a one-word argument.
    if (arguments.size == 2 && arguments[0] == "2.5" && arguments[1] == "flash") {
      System.setProperty("aida.chat.modelid", "gemini_2_5_flash_sc")
    } else if (arguments.size == 2 && arguments[0] == "2.5" && arguments[1] == "pro") {
      System.setProperty("aida.chat.modelid", "gemini_2_5_pro_sc")
    } else if (arguments.size != 1) {
      return Result("Expected a single model name argument", success = false)
    }

    val modelName = arguments[0]
    // On an unknown name the active provider is left as it was, and the available names are listed
    // so the user can retry.
    if (!SelectModelAction.setActiveModelProvider(modelName)) {
      return Result(
        "Unexpected: couldn't find model for $modelName. " +
          "Available models: ${SelectModelAction.getAvailableModelProviderNames()}",
        success = false
      )
    }

    // The provider is re-read after switching. If it is still null, the message falls back to the
    // provider captured before the switch.
    ActiveModelProvider.getInstance()
      .currentOrNull()
      ?.let {
        return Result("Now talking to ${fullDisplayName(it)}.")
      }
      ?: run {
        return Result(
          if (currentProvider != null) "Now talking to ${fullDisplayName(currentProvider)}."
          else "Not talking to any model."
        )
      }
  }

  /**
   * Thin wrapper that turns helpMessage into a Result; kept separate so the text can be produced
   * without a Result.
   */
  fun help(arguments: List<String>): Result {
    logger.debug("Help command triggered. Arguments: $arguments")

    val message = helpMessage(arguments)

    return Result(message)
  }

  fun helpMessage(arguments: List<String>): String {
    // Log flag status
    val flags = StudioBotFlags.getInstance()
    val experimentEnabled = flags.areExperimentalSlashActionsEnabled()
    logger.debug("Collecting actions. Experimental enabled? $experimentEnabled")

    // Experimental commands are listed only when the experimental slash-actions flag is on.
    val filteredActions = CommandRegistry.commands.filter { experimentEnabled || !it.isExperimental }

    // Log the collected actions
    logger.debug("Actions collected:\n" + filteredActions.joinToString("\n") { it.name })

    return buildString {
      // Leading slashes are stripped, so "/help /copy" and "/help copy" both select the command
      // named "copy".
      val names = arguments.map { it.removePrefix("/") }
      for (action in filteredActions) {
        // With no names, hidden commands are skipped. With names, only commands whose primary name
        // is listed are shown, because aliases are not checked here.
        if (names.isEmpty() && action.hidden || names.isNotEmpty() && (action.name !in names)) {
          continue
        }
        // Heading line lists the name and aliases, each with a slash, for example "/copy, /c".
        val nk = (listOf(action.name) + action.aliases).joinToString(", ") { "/$it" }
        append(nk)
        if (action.parameters.isNotEmpty()) {
          // Parameters are wrapped in asterisks so markdown renders them in italics.
          append(" *")
          append(action.parameters)
          append("*")
        }
        // Two trailing spaces force a markdown line break before the description. The blank line
        // after the description separates the entries, and the final trim removes the trailing
        // one.
        append("  \n")
        append(action.description).append("\n\n")
      }
    }.trim().also {
      logger.debug("Final /help output:\n\n$it")
    }
  }

  fun close(project: Project): Result {
    // Hides the tool window registered under the id "StudioBot" without focusing another window.
    ToolWindowManagerEx.getInstanceEx(project).hideToolWindow("StudioBot", false)
    return Result()
  }

  /**
   * Builds a markdown summary of product, response mode, selected model and IDE build. bug()
   * reuses this text as the bug-report environment block.
   */
  fun about(environment: Environment): Result {
    val sb = StringBuilder()
    val branding = ProductBrandingProvider.getInstance()
    sb.append(branding.productName)
    if (branding.isPreview()) {
      sb.append(" (Preview)")
    }
    sb.append("\n\n")

    sb.append("Mode: ${environment.responseMode.displayName}\n\n")

    val settings = StudioBotAppSettings.getInstance()
    val selectedModelId = settings.chatModelId.value
    // A null id means no model is chosen. A default id is reported generically, and an id that
    // resolves to no model produces no model line at all.
    if (selectedModelId == null) {
      // Like the other model lines, this one is followed by a blank line.
      sb.append("Model: none selected\n\n")
    } else if (ModelId.isDefault(selectedModelId)) {
      sb.append("Model: Default model\n\n")
    } else {
      val selectedModel = ChatModelProvider.getModel(selectedModelId)
      if (selectedModel != null) {
        sb.append("Model: ${selectedModel.config().displayName}\n\n")
      }
    }

    val info = ApplicationInfoEx.getInstanceEx()
    val name = info.fullApplicationName
    sb.append("IDE: ").append(name)

    val edition = ApplicationNamesInfo.getInstance().editionName
    if (edition != null) {
      sb.append(" ($edition)")
    }

    // The extended about text is wrapped in a code fence so its line layout survives markdown
    // rendering.
    sb.append("\n\n").append("```").append(AboutDialog(environment.project).extendedAboutText)
      .append("```")

    return Result(sb.toString(), success = true)
  }

  /**
   * Tries channels in order: a registered FeedbackSubmitter dialog, then a browser bug-report page
   * on the Android Studio platform, else a failure result.
   */
  fun bug(environment: Environment, arguments: List<String>): Result {
    if (FeedbackSubmitter.isAvailable()) {
      val submitter = FeedbackSubmitter.getInstance()
      submitter.showFeedbackDialog()
      return Result("Launched feedback action", success = true)
    }

    if ("AndroidStudio" == PlatformUtils.getPlatformPrefix()) {
      val description = arguments.joinToString(" ")
      // The signed-in profile is needed only for its email, which picks one of two component and
      // template pairs in the URL below.
      val profile = Authenticator.current().authenticationState.value.requireProfileInfo()

      val isGoogler = profile.email.endsWith("@google.com")
      val project = environment.project
      val instructions = """####################################################
Please describe your bug.
**Important**: Don't file bugs on model quality here. These
reports should be limited to actual bugs in the IDE features.
For model issues, use the Up/Down buttons on the chat/agent
responses instead.
####################################################
"""
      // The version and description placeholders are left literal here and substituted after
      // encoding, so the template's own separators are not re-encoded.
      var url =
        "https://issuetracker.google.com/issues/new?" +
          (if (isGoogler) "component=1312333&template=1780296" else "component=192708&template=840533") +
          "&foundIn=\$STUDIO_VERSION&format=MARKDOWN&description="
      // The user's text, if any, comes first and is followed by an encoded newline, then the
      // instructions block. The trailing encoded sequence is a newline plus a backtick fence that
      // wraps the environment text.
      url +=
        (if (description.isNotBlank()) {
          URLUtil.encodeURIComponent(description.trim()) + "%0A"
        } else "") +
        URLUtil.encodeURIComponent(instructions) +
        "%0A%60%60%60%0A\$DESCR%60%60%60"

      val info = ApplicationInfo.getInstance()
      val version = info.getStrictVersion()
      // Fences are removed because the URL already supplies one, and blank lines are collapsed to
      // keep the report compact.
      val about = about(environment)
        .message
        .replace("```", "")
        .replace("\n\n", "\n")
      url = url
        .replace("\$STUDIO_VERSION", URLUtil.encodeURIComponent(version))
        .replace("\$DESCR", URLUtil.encodeURIComponent(about))
      BrowserUtil.browse(url, project)
      return Result("Opened browser", success = true)
    }
    return Result("No feedback channel registered for this edition", success = false)
  }

  /**
   * Returns the input unchanged when it is not valid JSON, so callers can try it on any
   * bracket-prefixed text.
   */
  private fun prettyPrintJson(text: String): String {
    val gson = GsonBuilder().setPrettyPrinting().create()
    return try {
      gson.toJson(JsonParser.parseString(text))
    } catch (_: JsonParseException) {
      text
    }
  }

  /**
   * Lists MCP servers and their tools. When nestedList is true, it produces bullet-style output
   * for embedding in tools(); otherwise it produces standalone markdown with headings.
   */
  fun mcp(environment: Environment, arguments: List<String>, nestedList: Boolean = false): Result {
    val host = McpHost.getInstance(environment.project)
    // The second argument to parseToolOutputOptions differs from the call in tools().
    val options = parseToolOutputOptions(arguments, true)

    var clients = host.clients
    if (clients.isEmpty()) {
      // In nested mode, an empty successful result lets tools() append nothing instead of showing
      // a configuration hint.
      return if (nestedList) Result("", success = true) else
        Result(
          "No MCP servers configured; open the Settings dialog and search for \"MCP\"",
          success = false
        )
    }

    // Each client is queried once on the IO dispatcher while the caller blocks. A null tool list
    // becomes empty so the zip below keeps one entry per client.
    val allTools = runBlocking(Dispatchers.IO) { clients.map { it.listTools()?.tools ?: emptyList() } }

    // zip pairs clients and tool lists by position, which holds because map preserves client
    // order.
    val clientsToTools = clients.zip(allTools).toMap()

    // An exclusion list to show tools we can't actually use
    val excluded = GlobalMcpServerRegistry.getInstance().registry.excludeTools

    val filters = options.filters
    if (filters.isNotEmpty()) {
      // A client is kept if any filter matches its id, or if any of its tools matches any filter
      // by name or description.
      clients = clients.filter { client ->
        val tools = clientsToTools[client] ?: emptyList()
        filters.any { filter ->
          filter.containsMatchIn(id(client)) ||
            tools.any { tool ->
              filters.any { it.containsMatchIn(tool.name) || it.containsMatchIn(tool.description ?: "") }
            }
        }
      }
      // In nested mode this failure makes tools() drop MCP output entirely.
      if (clients.isEmpty()) {
        val textFilters = filters.joinToString(", ")
        return Result(
          "No available clients or tools contain any of the following words in their descriptions: $textFilters\n",
          success = false
        )
      }
    }

    val sb = StringBuilder()
    for (client in clients) {
      val version = client.serverVersion

      // A client with no reported server version is labelled with a plain "Client" line.
      version?.let {
        if (nestedList) {
          sb.append("* MCP: ${it.name}")
        } else {
          sb.append("##")
          // Without full descriptions, each server gets a third-level heading instead of a
          // second-level one.
          if (!options.fullDescriptions) {
            // Pick out individual clients in markdown
            sb.append("#")
          }
          sb.append(" `${it.name}`")
          sb.append(" (${it.version})")
          sb.append('\n')
        }
      } ?: run { sb.append("Client").append('\n') }
      sb.append('\n')
      // Tools are filtered again per client, so a server matched only by id lists nothing when
      // none of its tools match and is reduced to its header.
      val tools = clientsToTools[client] ?: continue
      val filteredTools = if (filters.isNotEmpty())
        tools.filter { tool ->
          filters.any { it.containsMatchIn(tool.name) || it.containsMatchIn(tool.description ?: "") }
        }
      else tools
      if (filteredTools.isEmpty()) {
        continue
      }
      val toolsList = StringBuilder()

      describeTools(toolsList, filteredTools.map { tool ->
        var desc = tool.description?.trim()
        // The input schema is pretty-printed and indented two spaces so it nests under the list
        // item. It replaces the description unless full descriptions were requested.
        if (options.includeSchema) {
          val schema = "```json\n${prettyPrintJson(tool.inputSchema.component1().toString()).trim()}\n```"
            .lines().joinToString("\n") { "  $it" }
          desc =
            if (desc != null && options.fullDescriptions) {
              "${desc}\n\n${schema}\n"
            }
            else schema
        }
        // An excluded tool or one that cannot become a prompt function is still listed, with a
        // marker prefix and its description replaced by the reason.
        val name = if (excluded.contains(tool.name)) {
          desc = "(Excluded via `excludeTools` in the MCP configuration)"
          "🚫" + tool.name
        } else if (tool.toPromptFunction() == null) {
          desc = "(Could not initialize tool, disabled)"
          "❌" + tool.name
        } else {
          tool.name
        }
        name to desc
      }, if (options.includeSchema && (!options.fullDescriptions || options.noDescriptions))
        options.copy(true, false)
      else options, if (nestedList) "  " else "")
      // Entries are built in a separate buffer and appended after the header. Standalone mode adds
      // a blank line between servers.
      sb.append(toolsList.toString())
      if (!nestedList) {
        sb.append('\n')
      }
    }

    return Result(message = sb.toString(), success = true)
  }

  fun history(environment: Environment): Result {
    // Entries without a query are dropped before numbering, so numbers count only real queries.
    val messages = environment.queryHistory.mapNotNull(QueryHistoryEntry::query)

    val sb = StringBuilder()
    if (messages.isNotEmpty()) {
      for (i in 0..<messages.size) {
        // Produces lines such as "1) first question" ending in two spaces, which markdown renders
        // as line breaks.
        sb.append((i + 1).toString() + ") " + messages[i] + "  \n")
      }
    } else sb.append("(No history)")

    return Result(sb.toString().trim())
  }

  /**
   * Copies the conversation as text. "--last N" limits the count, and "--no_markdown" and
   * "--no_thoughts" (or "--skip_thoughts") switch off those parts. Unrecognised arguments are
   * ignored.
   */
  fun copy(arguments: List<String>, environment: Environment): Result {
    val history = environment.history
    var count = Int.MAX_VALUE
    var thoughts = true
    var markdown = true
    var args = 0
    while (args < arguments.size) {
      val argument = arguments[args]
      // "--last" is only honoured when a value follows it; the pre-increment consumes that value
      // so the loop skips it.
      if (argument == "--last" && args < arguments.size - 1) {
        count = arguments[++args].toIntOrNull() ?: return Result("Invalid count", success = false)
      }
      else if (argument == "--no_markdown") {
        markdown = false
      }
      else if (argument == "--no_thoughts" || argument == "--skip_thoughts") {
        thoughts = false
      }
      args++
    }
    val text = getConversationAsText(
      history,
      count,
      markdown,
      environment.project,
      thoughts
    )
    CopyPasteManager.getInstance().setContents(TextTransferable(text))
    return Result("Saved conversation to clipboard")
  }

  /**
   * Reads shared state that this code does not set; returns a notice when no prompt has been
   * stored.
   */
  fun copyprompt(): Result {
    lastPrompt?.let {
      CopyPasteManager.getInstance().setContents(TextTransferable(it))
      return Result("Saved last prompt to clipboard")
    } ?: return Result("No prompt in history.")
  }

  fun copyresponse(): Result {
    lastResponse?.let {
      CopyPasteManager.getInstance().setContents(TextTransferable(it))
      return Result("Saved last response to clipboard")
    } ?: return Result("No response in history.")
  }

  /**
   * Leading "--old" and "--history" flags are parsed, and other leading "--" words are skipped.
   * From the first non-flag word on, everything is instruction text. For example, ["--history",
   * "keep", "--old"] gives force=true, old=false and the instructions "keep --old".
   */
  fun compress(environment: Environment, arguments: List<String>): Result {
    var old = false
    var force = false
    val instructions = StringBuilder()
    var parsingFlags = true
    for (arg in arguments) {
      if (parsingFlags) {
        if (arg == "--old") {
          old = true
          continue
        } else if (arg == "--history") {
          force = true
          continue
        } else if (!arg.startsWith("--")) {
          parsingFlags = false
        } else {
          continue
        }
      }
      if (instructions.isNotEmpty()) {
        instructions.append(" ")
      }
      instructions.append(arg)
    }
    // Instructions are rejected together with "--old".
    if (old && instructions.isNotEmpty()) {
      return Result(
        "Instructions cannot be provided when using the --old flag.",
        success = false
      )
    }
    val project = environment.project
    // The prompt is rebuilt from the full history with an empty query so only prior context is
    // measured and compressed.
    val query = runBlocking(Dispatchers.IO) {
      // Build the prompt from the history with an empty query.
      ChatPromptMaker.makePrompt(project, /* query = */ "", environment.history, null, emptyList())
    }
    val child = environment.session ?: return Result("No active session", success = false)
    val summaryRecorder = when {
      // With "--history", the recorder clears the chat history, then adds a single summary chunk,
      // then resets the session token count. Its conversation id comes from the first chunk source
      // that is an SmlConversation, else from the prompt's own source.
      force -> ContextCompressionRecorder{
          summary,
          _,
          bestPostCompression,
        ->
        environment.onClearHistory();

        val conversationId = ((bestPostCompression?.chunks?.firstNotNullOfOrNull { it.source }
          ?: bestPostCompression?.source) as? SmlConversation)?.conversationId ?: ""
        child.addEntry(SmlConversation.SummaryChunk(summary,conversationId, SmlMetadata.NONE))

        child.sessionInfo.totalTokenCount = 0L
      }
      else -> child.getContextCompressionRecorder()
    }
    // A missing chat model aborts before any compression work is done.
    val model = ChatModelManager.getInstance().currentChatModel.value
        ?: return Result("No active model", success = false)
    val compressed = runBlocking(Dispatchers.IO) {
      compressWithModel(
        project,
        old,
        instructions,
        model,
        query,
        summaryRecorder
      )
    }
    // A null prompt means failure. A prompt object different from the original means compression
    // was applied. Otherwise the summary was not smaller and the original was kept.
    return when {
      compressed.compressedPrompt == null -> Result("Compression failed", success = false)
      compressed.compressedPrompt !== query -> Result(
        "Compression applied; reduced size from " + compressed.originalTokens + " to " +
          compressed.compressedTokens + ". The summary block is:\n\n" + compressed.summary
      )
      else -> Result(
        "No compression applied; the summary prompt is larger (" +
          compressed.compressedTokens + ") than the original (" + compressed.originalTokens + ")"
      )
    }
  }

  /**
   * Accepts at most one path. Flags starting with "--no" or "--skip" must mention icon, color or
   * thought. "--last N" and "--last=N" limit the count, and any other flag is an error.
   */
  fun save(environment: Environment, arguments: List<String>): Result {
    var skipIcons = false
    var skipColors = false
    var count = Int.MAX_VALUE
    var thoughts = true
    var path: String? = null
    var next = 0
    while (next < arguments.size) {
      val argument = arguments[next++]
      if (argument.startsWith("--")) {
        // A word such as "--skip_icons" and one such as "--no-icons" both match, because only the
        // prefix and a substring are checked.
        if(argument.startsWith("--no") || argument.startsWith("--skip")) {
          if (argument.contains("icon")) {
            skipIcons = true
          } else if (argument.contains("color")) {
            skipColors = true
          } else if (argument.contains("thought")) {
            thoughts = false
          } else {
            return Result("Unexpected argument $argument", success = false)
          }
        }
        else if (argument == "--last" && next < arguments.size) {
          count = arguments[next++].toIntOrNull() ?: return Result("Invalid count", success = false)
        } else if (argument.startsWith("--last=")) {
          count = argument.substringAfter("=").toIntOrNull() ?: return Result("Invalid count", success = false)
        } else {
          return Result("Unexpected argument $argument", success = false)
        }
      } else if (path != null) {
        return Result("Only pass one path; found both $path and $argument", success = false)
      } else {
        path = argument
      }
    }
    // Format follows the path: ".html" gives HTML and ".txt" gives plain text. Any other path, or
    // no path, gives markdown written with a ".md" extension.
    val isHtml = path?.endsWith(".html") ?: false
    val isMarkdown = !isHtml && (path?.endsWith(".txt") != true)
    val fullPath = getOutputFile(path, "agent-mode-conversation", if (isHtml) ".html" else if (isMarkdown) ".md" else ".txt")
    val fullPathString = fullPath.toAbsolutePath().toString()
    val message = StringBuilder(
      "Saved conversation to clipboard and to [${fullPath}](file://${fullPathString})"
    )
    val history = environment.history
    val text = if (isHtml)
      getConversationAsHtml(environment.project, history, count, skipIcons, skipColors, thoughts)
    else
      getConversationAsText(history, count, isMarkdown, environment.project, thoughts)
    fullPath.toFile().writeText(text)
    // Without an explicit path the primary file is markdown, so an HTML copy with the same base
    // name is also written next to it.
    if (path == null) {
      assert(!isHtml)
      val htmlPath =
        fullPath.parent.resolve(fullPath.fileName.nameWithoutExtension + ".html")
      val html = getConversationAsHtml(
        environment.project,
        history,
        count,
        skipIcons,
        skipColors,
        thoughts,
      )
      htmlPath.toFile().writeText(html);
      message.append(" and [${htmlPath}](file://${htmlPath})")
    }
    // The clipboard receives the text or markdown rendering even when the file written was HTML.
    val content = TextTransferable(/* html = */"", /* string = */text)
    CopyPasteManager.getInstance().setContents(content)
    return Result(message.toString())
  }

  /**
   * Wraps the session's raw storage file in a JSON object with title, creator, version and date
   * metadata, storing the bytes base64-encoded under "data". The first non-flag argument is an
   * optional destination.
   */
  fun export(environment: Environment, arguments: List<String>): Result {
    val session = environment.session ?: return Result("No active session", success = false)
    val storagePath =
      session.storageFilePath ?: return Result("Session is not persisted", success = false)
    val path = arguments.firstOrNull { !it.startsWith("--") }
    val destPath = getOutputFile(path, "agent-mode-conversation", ".json")

    // Any read, encode or write exception becomes a failure result carrying the exception message.
    try {
      val data = Files.readAllBytes(storagePath)
      val base64Data = Base64.getEncoder().encodeToString(data)

      val exportData = mapOf(
        "title" to (session.sessionInfo.title ?: "thread"),
        "creator" to ApplicationInfo.getInstance().getFullApplicationName(),
        "version" to ApplicationInfo.getInstance().getFullVersion(),
        "date" to LocalDate.now()
          .format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy")),
        "data" to base64Data
      )
      val gson = GsonBuilder().setPrettyPrinting().create()
      val jsonString = gson.toJson(exportData)
      destPath.toFile().writeText(jsonString)

      return Result("Exported thread to $destPath", success = true)
    } catch (e: Exception) {
      return Result("Failed to export: ${e.message}", success = false)
    }
  }

  /**
   * Reverses export: reads the JSON, decodes "data" and writes those bytes over the storage file
   * of a newly created session. The session title comes from the file, or a default when it is
   * absent.
   */
  @Suppress("unused")
  fun import_(environment: Environment, arguments: List<String>): Result {
    val project = environment.project
    var filePath: String? = null

    // With no argument, a chooser opens in the default export directory; cancelling it returns an
    // empty success result.
    if (arguments.isEmpty()) {
      val descriptor = FileChooserDescriptor(true, false, false, false, false, false)
      .withTitle("Import Chat Thread")
      .withDescription("Choose a previously exported JSON thread file")
      .withExtensionFilter("json")
      val home = getOutputFile(null, "agent-mode-conversation", ".json").parent
      val initialDir = LocalFileSystem.getInstance().findFileByIoFile(home.toFile())

      environment.onStatusMessageUpdate("Select a .json file in the file chooser")
      val chosenFile = FileChooser.chooseFile(descriptor, project, initialDir)
        ?: return Result()
      filePath = chosenFile.path
    } else {
      // A typed path may start with "~", which is expanded to the user home directory.
      filePath = FileUtil.expandUserHome(arguments[0])
    }

    val sourcePath = File(filePath).toPath()
    if (!Files.exists(sourcePath)) {
      return Result("File not found: $filePath", success = false)
    }

    try {
      val importData =
        JsonParser.parseString(sourcePath.toFile().readText()).asJsonObject

      val title = importData.get("title")?.asString ?: "Imported Thread"
      val base64Data = importData.get("data")?.asString
        ?: return Result("Invalid export file: missing data", success = false)

      val data = Base64.getDecoder().decode(base64Data)

      val sessionManager = SessionManager.getInstance(environment.project)
      val user = SessionManager.User.fromAuthentication(Authenticator.current().authenticationState.value)
      val session =
        sessionManager.createSession(user, environment.responseMode, title)
          ?: return Result("Failed to create new session", success = false)

      // Get the storage path for the new session
      val destPath = session.storageFilePath
        ?: return Result("New session is not persisted", success = false)

      // Close the session before overwriting its storage file
      session.close()

      // Storage is overwritten only after the new session is closed, so the user must reopen the
      // thread from history to load the imported content.
      Files.write(destPath, data)

      return Result(
        "Imported thread '$title'. Please open it from the history list.",
        success = true
      )
    } catch (e: Exception) {
      return Result("Failed to import: ${e.message}", success = false)
    }
  }

  /**
   * Depth-first search of an AWT tree that returns the component itself or the first descendant
   * assignable to the class, or null when none matches.
   */
  private fun <T> findComponent(component: Component, targetClass: Class<T>): T? {
    if (targetClass.isAssignableFrom(component.javaClass)) {
      @Suppress("UNCHECKED_CAST")
      return component as? T
    } else if (component is Container) {
      component.components.forEach { child -> findComponent(child, targetClass)?.let { return it } }
    }
    return null
  }
}
