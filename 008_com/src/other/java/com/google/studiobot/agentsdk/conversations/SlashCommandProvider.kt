/*
 * Defines the extension point for slash commands and a companion that holds the full command list,
 * the built-in commands first and then those from every registered provider. A query is recognised
 * by isSlashCommand, which strips the leading slash and passes the first word to findCommand. Each
 * built-in command's perform forwards to a companion function (invoke, compress, showDebugInfo) or
 * acts on the Environment directly. The command list is built once, when the companion is
 * initialised, so providers registered later are not picked up.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.compression.ContextCompression
import com.google.studiobot.agentsdk.compression.ContextCompressionSettings
import com.google.studiobot.agentsdk.compression.CustomContextCompressionSettings
import com.google.studiobot.agentsdk.trajectory.CompressionStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Extension point to add custom slash commands.
 */
interface SlashCommandProvider {

  /**
   * Providers receive whether the application runs in internal mode, so they can decide which
   * commands to return; the companion passes that flag when it builds its list.
   */
  fun getCommands(internalMode: Boolean = false): List<AbstractSlashCommand>

  companion object {

    private val EP_NAME =
      ExtensionPointName<SlashCommandProvider>(
        "com.google.studiobot.agentsdk.commandProvider"
      )

    /** Returns the list of all slash commands available in the current environment. */
    fun getAllCommands(): List<AbstractSlashCommand> = commands

    /** Whether [query] is a slash command. */
    fun isSlashCommand(query: String): Boolean {
      // Queries without the leading slash are rejected before any lookup.
      if (!query.startsWith("/")) {
        return false
      }
      val normalized = query.substring(1) // skip the leading prefix
      // Only the first word is the command name; for "/compress --old" the lookup key is
      // "compress".
      return findCommand(normalized.substringBefore(" ")) != null
    }

    /** Finds a slash command by its [name] or one of its [AbstractSlashCommand.aliases] */
    fun findCommand(name: String): AbstractSlashCommand? {
      for (command in commands) {
        // The primary name must match exactly, while aliases are compared ignoring case, so "/?"
        // finds help through its alias.
        if (command.name == name || command.aliases.any { it.equals(name, true) }) {
          return command
        }
      }
      return null
    }
    
    /** Parses the tool call in [query] and runs it as a new trajectory step. */
    suspend fun invoke(environment: Environment, query: String) {
      val tools = environment.tools
      environment.emitQuestion(query)
      val invokeCommand = query.substringAfter("invoke").trim()
      try {
        // A non-EnvironmentImpl environment throws here, and the catch below reports that as an
        // error answer like any parse failure.
        val environmentImpl = environment as EnvironmentImpl
        // CallParser resolves the tool from the environment's tool list and returns it with its
        // parsed arguments; a parse error skips step creation entirely.
        val (tool, parsedArgs) = CallParser(invokeCommand, tools).parse()
        val stepId = environmentImpl.trajectory.newStepId()
        // The step forwards every status change to the conversation's event dispatcher under the
        // trajectory id, and cannot be approved in compact mode.
        val step =
          MutableToolCallStepImpl(
            tool.name,
            parsedArgs,
            id = stepId,
            canBeApprovedInCompactMode = false,
            notifyStepChanged = { environmentImpl.trajectory.notifyStepChanged() },
            dispatcher = { step, from, to ->
              environment.eventDispatcher(
                ConversationEvent.ToolCallStatusChanged(
                  conversationId = environmentImpl.trajectory.id,
                  toolCall = step,
                  from = from,
                  to = to,
                )
              )
            },
          )
        // The step is added to the trajectory before it is handled, so it is already part of the
        // history while the tool runs.
        environmentImpl.addTrajectoryStep(step)
        environmentImpl.handleToolCall(step)
      } catch (e: Exception) {
        environment.emitAnswer(e.message ?: "Unknown error", Severity.ERROR)
      }
    }

    /** Compresses the conversation history. */
    suspend fun compress(environment: Environment, query: String, arguments: List<String>) {
      var compressOld = false
      val instructions = StringBuilder()
      
      var canHaveFlags = true
      // Only leading arguments can be flags. For ["--foo", "bar"], "--foo" is not a known flag and
      // is kept as text, giving instructions "--foo bar"; for ["keep", "--old"], "--old" comes
      // after text and is appended as "keep --old" rather than setting the flag.
      for (arg in arguments) {
        if (canHaveFlags) {
          if (arg == "--old") {
            compressOld = true
            continue
          }
          if (!arg.startsWith("--")) {
            // stop processing flags after the first non-flag argument
            canHaveFlags = false
          }
        }
        if (instructions.isNotEmpty()) {
          instructions.append(" ")
        }
        instructions.append(arg)
      }

      // Combining --old with instructions is rejected before any model or compression work starts.
      if (compressOld && instructions.isNotEmpty()) {
        environment.emitAnswer(
          "Instructions cannot be provided when using the --old flag.",
          Severity.ERROR
        )
        return
      }
      val trajectory = environment.trajectory
      val model = environment.model
      if (model == null) {
        environment.emitAnswer(
          "Could not find the active model to perform compression.",
          Severity.ERROR
        )
        return
      }

      // The compressor uses the global compression settings and the environment's step-id
      // provider, so a compression step gets an id in the same sequence as other steps.
      val compressor = ContextCompression(ContextCompressionSettings.getInstance(), environment.stepIdProvider())
      val customSettings =
        if (compressOld) {
          // use the default settings
          null
        } else {
          // Without --old these explicit settings replace the defaults; blank instructions become
          // null rather than an empty string.
          CustomContextCompressionSettings(
            enforceCompressedSteps = true,
            totalTokens = 0,
            timeSinceLastCompression = 0,
            stepsSinceLastCompression = 0,
            instructions = instructions.toString().ifBlank { null },
          )
        }

      // Failures from the compressor are caught and reported as an error answer that repeats the
      // query.
      try {
        // The step is added to the trajectory only when a summary with a step comes back. The
        // reported text is the string form of what addTrajectoryStep returns, and a null anywhere
        // in the chain yields the fallback message.
        val compressionResult =
          compressor
            .getCompressionSummary(
              environment.project,
              trajectory,
              model,
              true,
              customSettings,
            )
            ?.step
            ?.let { step ->
              environment.addTrajectoryStep(step)
            }
            ?.toString()
        val response =
          compressionResult ?: "Context is already compressed or doesn't need compression."
        environment.emitQuestionAndAnswer(query, response, Severity.INFO)
      } catch (e: Exception) {
        environment.emitQuestionAndAnswer(query, "Failed to compress context: ${e.message}", Severity.ERROR)
      }
    }

    // Reports conversation statistics and storage locations as a Markdown answer; the stored
    // question is always "/debug", whatever the user typed.
    fun showDebugInfo(environment: Environment) {
      val conversationId = environment.trajectory.id
      val sessionStorage = environment.context.rootSessionStorage.getRoot()
      val persistenceLocation =
        getConversationStorage(environment.project, environment.runtimeEnvironment.conversationStoragePathProvider)
          .resolve(conversationId)
          
      val steps = environment.trajectory.steps
      val numSteps = steps.size
      val lastCompressionStepIndex = steps.indexOfLast { it is CompressionStep }
      val message = buildString {
        appendLine("Conversation Info:")
        appendLine("- **ID**: $conversationId")
        appendLine("- **Step Count**: $numSteps")
        appendLine("- **Tool Call Count**: ${steps.filterIsInstance<ToolCallStep>().size}")
        appendLine("- **Compression Step Count**: ${steps.filterIsInstance<CompressionStep>().size}")
        if (lastCompressionStepIndex != -1) {
          // Counts steps after the last compression. With 10 steps and the last compression at
          // index 6, this prints 10 - 6 - 1 = 3 ago; the line is skipped when no compression
          // exists (index -1).
          appendLine("- **Last Compression Step**: ${numSteps - lastCompressionStepIndex - 1} ago")
        }
        appendLine("- **Session storage**:  [${sessionStorage}](${sessionStorage})")
        appendLine("- **Persistence Location**: [${persistenceLocation}](${persistenceLocation})")
      }
      environment.emitQuestionAndAnswer("/debug", message, Severity.INFO)
    }


    /** Built-in slash commands, followed by those of the [EP_NAME] providers. */
    private val commands: List<AbstractSlashCommand> =
      listOf(
        object : AbstractSlashCommand(name = "help", description = "This message", aliases = listOf("?"), arguments = "[command]", isCompactable = false) {
          // Builds the help text from the arguments, so a command name can narrow the output.
          override suspend fun perform(environment: Environment, query: String, arguments: List<String>) =
              environment.emitQuestionAndAnswer(query, SlashCommandsInterpreter.helpMessage(arguments), Severity.INFO)
        },
        
        object : AbstractSlashCommand(name = "clear", description = "Clears history", clearsHistory = true, isCompactable = false) {
          override suspend fun perform(environment: Environment, query: String, arguments: List<String>) =
              environment.clearTrajectory()
        },
        
        // invoke tool. Internal use only
        object : AbstractSlashCommand(
          name = "invoke",
          description = "Invoke tool",
          arguments = "<tool_name(argName=value,...)>",
        ) {
          init {
            // Invoke is hidden unless the application runs in internal mode, but it stays in the
            // list and findCommand still returns it.
            isHidden = !ApplicationManager.getApplication().isInternal
          }

          override suspend fun perform(
            environment: Environment,
            query: String,
            arguments: List<String>,
          ) {
            invoke(environment, query)
          }
        },

        // compress: initiates context compression
        object : AbstractSlashCommand(
            name = "compress",
            description = "Compresses the conversation history. Use --old to only compress older messages (the default automatic behavior).",
            arguments = "[--old] [instructions]",
            isCompactable = true,
        ) {
          // Marked compactable, unlike help and clear.
          override suspend fun perform(environment: Environment, query: String, arguments: List<String>) {
            compress(environment, query, arguments)
          }
        },

        object : AbstractSlashCommand(
            name = "debug",
            description = "Show some debug information",
            arguments = "",
          ) {
          // Debug is hidden outside internal mode in the same way as invoke.
          init {
            isHidden = !ApplicationManager.getApplication().isInternal
          }

          override suspend fun perform(environment: Environment, query: String, arguments: List<String>) =
            showDebugInfo(environment)
        }
      ) + EP_NAME.extensionList.flatMap { it.getCommands(ApplicationManager.getApplication().isInternal) }
  }
}
