/*
 * Decides whether a shell command line may run without asking the user, and builds the prompt
 * shown when it may not. The line is split into parts, and matchPart checks each part against the
 * allowed and disallowed patterns in the state. Wrapper commands such as sudo, env or bash -c are
 * unwrapped and their inner text is matched again through match; anything still undecided goes to
 * SafeCommandMatcher. One denied part denies the whole line, any undecided part turns it into ASK,
 * and a cd part changes the working directory used for the parts after it. The request class turns
 * a line into approval options, which write new patterns back into the state through the context's
 * checker.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.permissions.PermissionChecker.Context
import com.google.aiplugin.agents.permissions.PermissionDecision.APPROVED
import com.google.aiplugin.agents.permissions.PermissionDecision.ASK
import com.google.aiplugin.agents.permissions.PermissionDecision.DENIED
import java.io.File

/**
 * A permission class for shell command execution.
 * Checks commands against the allowedCommands and disallowedCommands of its state using shell parsing.
 */
open class ExecutePermission(
  id: String,
  displayName: String,
  hint: String = "",
  icon: ToolIcon = BasicToolIcon.EXECUTE
) : Permission(
  id = id,
  displayName = displayName,
  hint = hint,
  icon = icon,
) {
  /**
   * Initial state for this permission; match below only evaluates requests when the stored state
   * is an ExecutePermissionState.
   */
  override val defaultState: ExecutePermissionState = ExecutePermissionState()

  /**
   * Entry point from the permission checker. Any other request or state type yields null, so this
   * permission takes no part in the decision. The working directory computed by the detailed match
   * is dropped here.
   */
  override fun match(context: Context, request: PermissionRequest, state: PermissionState): PermissionDecision? {
    if (request is ExecutePermissionRequest && state is ExecutePermissionState) {
      return match(context, state, request.command, request.shellDialect, request.workDir).decision
    }
    return null
  }

  /**
   * @returns [PermissionDecision.Approved] if the [fullCommand] is allowed (strict -- this may cause redundant prompts for complex commands).
   * Returns [PermissionDecision.ASK] if it is not explicitly blocked.
   * Returns [PermissionDecision.DENIED] if the command is matching the disallowed list.
   */
  fun match(context: Context, state: ExecutePermissionState, fullCommand: String, shellDialect: ShellDialect, workDir: File?): MatchResult {
    // Each element is one separate command of the line, checked in order so that a cd in an
    // earlier part changes the directory seen by later ones.
    val splitResult = splitCommand(fullCommand, shellDialect)

    // Rationales of the parts that were auto-approved.
    val rationales = mutableListOf<String>()
    // Carried from part to part: for `cd src && ls`, an approved cd part yields the absolute form
    // of src, and ls is then matched with that directory.
    var newWorkDir = workDir
    var needApprovalFromUser = false

    for (part in splitResult) {
      val partTrimmed = part.trim()
      val originalTokens = ShellCommandParser.tokenize(partTrimmed, shellDialect)

      // status is null when no rule decided the part (for example MatchResult.NONE); the else
      // branch below treats that like ASK.
      val (status, updatedWorkDir) = matchPart(context, state, partTrimmed, originalTokens, shellDialect, newWorkDir)

      // The first denied part ends the scan, and that result carries no working directory.
      if (status is PermissionDecision.Denied) {
        return MatchResult(decision = status)
      } else if (status is PermissionDecision.Approved) {
        if (status.rationale != null) {
          rationales.add(status.rationale)
        }
      } else {
        // Scanning goes on after an ASK so that a later denied part can still turn the whole line
        // into DENIED.
        needApprovalFromUser = true
      }
      if (updatedWorkDir != null) {
        newWorkDir = updatedWorkDir
      }
    }
    // ASK wins over approval but not over denial. If every part was approved, the distinct
    // rationales are joined one per line, and the Approved decision carries null when there are
    // none. If the split yields no parts, the loop is skipped and this same approval with no
    // rationale is returned.
    if (needApprovalFromUser) {
      return MatchResult(decision = ASK, newWorkDir = newWorkDir)
    }
    // All commands were approved.
    return MatchResult(
      decision = PermissionDecision.Approved(rationales.distinct().joinToString("\n").takeIf { it.isNotBlank() }),
      newWorkDir = newWorkDir
    )
  }

  /**
   * Decides one part. Wrapper commands are unwrapped first; otherwise checks run from strongest to
   * weakest: explicit deny, explicit allow, wildcard deny, substitutions and dangerous or
   * sensitive forms (ASK), wildcard allow, plain assignments, and finally SafeCommandMatcher.
   * Moving the wildcard allow above the ASK checks would approve command substitutions whenever
   * `*` is allowed.
   */
  private fun matchPart(context: Context, state: ExecutePermissionState, part: String, originalTokens: List<String>, shellDialect: ShellDialect, workDir: File?): MatchResult {
    // Yields the inner command text when the part starts with a wrapper such as sudo or bash, and
    // null when it does not. A `return` inside run leaves matchPart itself.
    val invocationCommand = run {
      val commandNameIndex = ShellCommandParser.skipAssignments(originalTokens, shellDialect)
      val commandName = originalTokens.getOrNull(commandNameIndex)
      if (commandName != null) {
        val commandNameLower = commandName.lowercase()
        if (isInvocationCommand(commandNameLower, shellDialect)) {
          // A wrapper name listed in the disallowed patterns denies the part before its arguments
          // are looked at, e.g. a `sudo` pattern denies `sudo ls`.
          if (isCommandDenied(commandNameLower, listOf(commandName), state, shellDialect)) {
            return MatchResult(decision = DENIED)
          }
          val strippedTokens = originalTokens.drop(commandNameIndex + 1)
          // A null from skipInvocationFlags means a sensitive variable is being set, so the part
          // is left undecided (NONE, which match treats as ASK). An empty result, such as for
          // `export A=1`, leaves invocationCommand null, and the part is then matched as an
          // ordinary command below.
          val subCommand = skipInvocationFlags(commandNameLower, strippedTokens, shellDialect) ?: return MatchResult.NONE
          if (subCommand.isNotEmpty()) subCommand else null
        }
        else null
      }
      else null
    }
    if (invocationCommand != null) {
      // Recursive call: the inner text is split and matched like a full line, so `bash -c 'ls; rm
      // x'` checks both ls and rm against the same state and directory.
      val result = match(context, state, invocationCommand, shellDialect, workDir)
      if (result.decision is PermissionDecision.Denied) {
        return MatchResult(decision = result.decision)
      }
      // An approved inner command still needs the wrapper itself accepted. The checks run in this
      // order: an explicit allow, then a wildcard deny, then a wildcard allow on the wrapper name,
      // so `*` in the deny list beats `*` in the allow list.
      if (result.decision is PermissionDecision.Approved) {
        val commandNameIndex = ShellCommandParser.skipAssignments(originalTokens, shellDialect)
        val commandName = originalTokens.getOrNull(commandNameIndex)
        if (commandName != null && isCommandAllowed(commandName.lowercase(), listOf(commandName), state, shellDialect)) {
          return MatchResult(decision = result.decision, newWorkDir = result.newWorkDir)
        }
        if (commandName != null && isCommandDenied(commandName.lowercase(), listOf(commandName), state, shellDialect, isSafe = true)) {
          return MatchResult(decision = DENIED, newWorkDir = result.newWorkDir)
        }
        if (commandName != null && isCommandAllowed(commandName.lowercase(), listOf(commandName), state, shellDialect, isSafe = true)) {
          return MatchResult(decision = result.decision, newWorkDir = result.newWorkDir)
        }
      }
      // Reached when the state does not accept the wrapper or the inner command was not approved:
      // the whole part goes to the existing-permission matcher, and the result is ASK when that
      // matcher has no opinion.
      val existingPermissionsResult = SafeCommandMatcher.isSafeOrAllowedByExistingPermissions(
        context,
        part,
        shellDialect,
        workDir
      )
      return if (existingPermissionsResult.decision != null) {
        existingPermissionsResult
      } else {
        MatchResult(decision = ASK, newWorkDir = result.newWorkDir)
      }
    }
    // Empty string when the part holds only assignments, so the substitution checks below find
    // nothing.
    val commandToken = originalTokens.getOrElse(ShellCommandParser.skipAssignments(originalTokens, shellDialect)) { "" }
    // For sh, a first token like `{a,b}` is a brace expansion. Each comma-separated element is
    // checked against the deny list, with `*` counting, before the normal checks.
    if (shellDialect == ShellDialect.SH && commandToken.startsWith("{") && commandToken.endsWith("}")) {
      for (invocation in commandToken.removeSurrounding("{", "}").split(",").map { it.trim() }) {
        if (isCommandDenied(invocation, listOf(invocation), state, shellDialect, isSafe = true)) {
          return MatchResult(decision = DENIED)
        }
      }
    }
    // Explicit patterns come first; the bare `*` entry is skipped in these two calls and only
    // counts where isSafe is true.
    if (isCommandDenied(part, originalTokens, state, shellDialect)) {
      return MatchResult(decision = DENIED)
    } else if (isCommandAllowed(part, originalTokens, state, shellDialect)) {
      // An approved cd also reports the directory it moves to.
      return MatchResult(decision = APPROVED, newWorkDir = calculateNewWorkDir(originalTokens, shellDialect, workDir))
    } else if (isCommandDenied(part, originalTokens, state, shellDialect, isSafe = true)) {
      return MatchResult(decision = DENIED)
    } else if (commandToken.contains("$(") || commandToken.contains("`") || // Command substitution always needs approval.
               commandToken.contains("<(") || commandToken.contains(">(")) { // Process substitution always needs approval.
      // Only the command token is searched for $(, backticks, <( and >(. These always ask, even
      // when `*` is allowed.
      return MatchResult(decision = ASK)
    } else if (isDangerous(part, originalTokens, shellDialect)) {
      // Special shell characters, or a find with -exec, -delete, -fprint or similar options, need
      // the user.
      return MatchResult(decision = ASK)
    } else if (ShellCommandParser.isSensitiveEnvVarAssignment(originalTokens, shellDialect)) {
      // Setting a sensitive environment variable in front of a command asks, whatever the command
      // is.
      return MatchResult(decision = ASK)
    } else if (isCommandAllowed(part, originalTokens, state, shellDialect, isSafe = true)) {
      // The wildcard allow is reached only after every ASK check above has passed.
      return MatchResult(decision = APPROVED, newWorkDir = calculateNewWorkDir(originalTokens, shellDialect, workDir))
    } else if (isImplicitlyAllowedAssignment(part, originalTokens, shellDialect)) {
      // Parts made only of assignments and export/set/setenv words are approved, without a
      // working-directory change.
      return MatchResult(decision = APPROVED)
    } else {
      // Last resort; when SafeCommandMatcher has no decision, its working directory is still kept
      // with the ASK.
      val existingPermissionsResult = SafeCommandMatcher.isSafeOrAllowedByExistingPermissions(context, part, shellDialect, workDir)
      return if (existingPermissionsResult.decision == null) {
        MatchResult(decision = ASK, newWorkDir = existingPermissionsResult.newWorkDir)
      } else {
        existingPermissionsResult
      }
    }
  }

  /**
   * Builds a request; the dialect defaults to ShellDialect.default().
   */
  fun request(command: String,
              shellDialect: ShellDialect = ShellDialect.default(),
              workDir: File? = null): ExecutePermissionRequest {
    return ExecutePermissionRequest(command, shellDialect, workDir)
  }

  /**
   * Same as above but takes the working directory as a path string, with null meaning none.
   */
  fun request(command: String,
              shellDialect: ShellDialect = ShellDialect.default(),
              workDir: String?): ExecutePermissionRequest {
    return ExecutePermissionRequest(command, shellDialect, workDir?.let { File(it) })
  }

  /**
   * isSafe here means the catch-all `*` entry is honored and approves outright. In every call `*`
   * is never compared as a pattern; each other entry is matched with the stricter allow rules of
   * matchesCommand.
   */
  private fun isCommandAllowed(part: String, originalTokens: List<String>, state: ExecutePermissionState, shellDialect: ShellDialect, isSafe: Boolean = false): Boolean {
    if (isSafe && state.allowedCommands.contains("*")) {
      return true
    }
    return state.allowedCommands.any {
      it != "*" && matchesAllowedCommand(part, originalTokens, it, shellDialect)
    }
  }

  /**
   * Mirror of isCommandAllowed for the deny list. Entries use the looser deny rules, which also
   * catch dangerous-looking parts and path-qualified forms of a bare name when their normalized
   * names agree.
   */
  private fun isCommandDenied(part: String, originalTokens: List<String>, state: ExecutePermissionState, shellDialect: ShellDialect, isSafe: Boolean = false): Boolean {
    if (isSafe && state.disallowedCommands.contains("*")) {
      return true
    }
    return state.disallowedCommands.any {
      it != "*" && matchesDeniedCommand(part, originalTokens, it, shellDialect)
    }
  }

  private fun matchesAllowedCommand(part: String, originalTokens: List<String>, pattern: String, shellDialect: ShellDialect): Boolean {
    return matchesCommand(part, originalTokens, pattern, shellDialect, isSafe = true)
  }

  private fun matchesDeniedCommand(part: String, originalTokens: List<String>, pattern: String, shellDialect: ShellDialect): Boolean {
    return matchesCommand(part, originalTokens, pattern, shellDialect, isSafe = false)
  }

  /**
   * @param isSafe `false` if this rule is explicitly a part of denylist.
   */
  private fun matchesCommand(part: String, originalTokens: List<String>, pattern: String, shellDialect: ShellDialect, isSafe: Boolean): Boolean {
    // Exact text equality matches at once, even for parts an allow rule would otherwise reject as
    // dangerous. A stored full command, such as one saved by Never allow, matches this way.
    if (part == pattern) {
      return true
    }
    // Allow rules never cover parts with special shell characters or dangerous find options unless
    // they matched exactly above.
    if (isSafe && isDangerous(part, originalTokens, shellDialect)) {
      return false
    }

    val patternTokens = ShellCommandParser.tokenize(pattern, shellDialect)

    // An empty request or an empty pattern token list falls through to false.
    if (originalTokens.isNotEmpty() && patternTokens.isNotEmpty()) {
      val firstCommandIndex = ShellCommandParser.skipAssignments(originalTokens, shellDialect)

      // Allow rules reject any prefix assignment of a sensitive variable; a token without `=` is
      // checked by its whole text.
      if (isSafe) {
        for (i in 0 until firstCommandIndex) {
          val token = originalTokens[i]
          val varName = if (token.contains("=")) {
            token.substringBefore("=")
          }
          else {
            token
          }
          if (varName.isNotEmpty() && ShellUtils.isSensitiveEnvVar(varName, shellDialect)) {
            return false
          }
        }
      }

      if (firstCommandIndex == originalTokens.size) {
        // No command found (e.g. only envs).
        return false
      }

      val commandToken = originalTokens[firstCommandIndex]
      val patternCommandToken = patternTokens[0]

      // isSameCommand compares names case-insensitively and, when both carry a path, requires the
      // same parent directory.
      if (!isSameCommand(commandToken, patternCommandToken, shellDialect)) {
        return false
      }
      // An allowed bare command name does not match a request that specifies a path.
      if (isSafe && hasPath(commandToken, shellDialect) && !hasPath(patternCommandToken, shellDialect)) {
        return false
      }

      // Pattern arguments must be a prefix of the request arguments. Pattern `ls -l` matches `ls
      // -l -a` (partArgs [-l, -a], patternArgs [-l]) but not `ls -a -l`, and a pattern with no
      // arguments matches any arguments.
      var partArgs = originalTokens.drop(firstCommandIndex + 1)
      val patternArgs = patternTokens.drop(1)

      val normalizedCommand = ShellUtils.normalizeCommandName(commandToken, shellDialect)
      // For git and adb, global flags before the subcommand are skipped in the request only, so a
      // pattern like `git status` is compared against what follows those flags; the pattern itself
      // is not stripped.
      if (normalizedCommand == "git" || normalizedCommand == "adb") {
        val spec = when (normalizedCommand) {
          "git" -> SafeCommandMatcher.GIT_GLOBAL_FLAG_SPEC
          "adb" -> SafeCommandMatcher.ADB_GLOBAL_FLAG_SPEC
          else -> SafeCommandMatcher.GIT_GLOBAL_FLAG_SPEC
        }
        val requestHasTerminalDashDash = partArgs.firstOrNull() == "--"
        val skip = spec.skipFlags(partArgs, 0, shellDialect)
        // A request starting with `--` that the spec neither skips nor accepts fails the match,
        // instead of letting `--` be compared as an argument.
        if (requestHasTerminalDashDash && skip == 0 && !spec.acceptsDoubleDash) return false
        partArgs = partArgs.drop(skip)
      }

      if (patternArgs.isEmpty()) {
        return true
      }

      if (partArgs.size < patternArgs.size) {
        return false
      }

      for (i in patternArgs.indices) {
        if (partArgs[i] != patternArgs[i]) {
          return false
        }
      }
      return true
    }

    return false
  }

  /**
   * Returns the absolute target of a cd-like command for the dialect, or null for any other
   * command. A cd with no argument targets `~`, which SafeCommandMatcher.toAbsolutePath resolves
   * against the current directory.
   */
  private fun calculateNewWorkDir(originalTokens: List<String>, shellDialect: ShellDialect, workDir: File?): File? {
    val commandIndex = ShellCommandParser.skipAssignments(originalTokens, shellDialect)
    val commandToken = originalTokens.getOrNull(commandIndex)
    if (commandToken != null) {
      val commandName = ShellUtils.normalizeCommandName(commandToken, shellDialect).lowercase()
      if (shellDialect.cdCommands().contains(commandName)) {
        val target = originalTokens.getOrElse(commandIndex + 1) { "~" }
        return SafeCommandMatcher.toAbsolutePath(target, workDir)
      }
    }
    return null
  }

  /**
   * One pending execution request; command is the full line as given, not a single part.
   */
  class ExecutePermissionRequest(
    val command: String,
    val shellDialect: ShellDialect = ShellDialect.default(),
    val workDir: File? = null
  ) : PermissionRequest() {

    override fun displayName(): String = "The agent wants permission to execute $command"

    /**
     * Execution always needs the shared execute permission, and a line whose first command
     * normalizes to adb also needs device access. Only the first command is inspected.
     */
    override fun associatedPermissions(context: Context): List<Permission> {
      val requestedPermissions = mutableListOf<Permission>()
      requestedPermissions.add(SharedPermissions.EXECUTE_PERMISSION)

      val originalTokens = ShellCommandParser.tokenize(command, shellDialect)
      val firstCommand = originalTokens.getOrElse(ShellCommandParser.skipAssignments(originalTokens, shellDialect)) { "" }
      if (firstCommand.isNotEmpty()) {
        val normalized = ShellUtils.normalizeCommandName(firstCommand, shellDialect)
        if (normalized == "adb") {
          requestedPermissions.add(SharedPermissions.DEVICE_ACCESS)
        }
      }
      return requestedPermissions
    }

    /**
     * Builds the short forms offered under Always allow, one per distinct part: the normalized
     * command name, or for git and adb the name plus the first subcommand after global flags (`adb
     * shell <cmd>` for adb shell). A git or adb part whose next token is a flag or missing offers
     * nothing. For `git status && ls -l` this gives `git status` and the normalized name of ls.
     */
    private fun getSubCommandsToOfferForAutoApproval(): List<String> {
      val splitResult = splitCommand(command, shellDialect)
      // Get the command names to use for automatic approval.
      return splitResult
        .map { part ->
          val originalTokens = ShellCommandParser.tokenize(part, shellDialect)
          val commandIndex = ShellCommandParser.skipAssignments(originalTokens, shellDialect)
          val commandToken = originalTokens.getOrNull(commandIndex)

          if (commandToken != null) {
            val commandName = ShellUtils.normalizeCommandName(commandToken, shellDialect)

            // Check for subcommands if applicable
            if (commandName == "git" || commandName == "adb") {
              val spec = when (commandName) {
                "git" -> SafeCommandMatcher.GIT_GLOBAL_FLAG_SPEC
                "adb" -> SafeCommandMatcher.ADB_GLOBAL_FLAG_SPEC
                else -> SafeCommandMatcher.GIT_GLOBAL_FLAG_SPEC
              }
              // skipFlags starts just after the command name and returns the index of the first
              // token that is not a global flag.
              val skipFlagIndex = spec.skipFlags(originalTokens, commandIndex + 1, shellDialect)

              if (skipFlagIndex < originalTokens.size) {
                val subCommand = originalTokens[skipFlagIndex]
                if (!subCommand.startsWith("-")) {
                  // Special handling for adb shell <command>
                  if (commandName == "adb" && subCommand == "shell" && skipFlagIndex + 1 < originalTokens.size) {
                    val shellCmdToken = originalTokens[skipFlagIndex + 1]
                    if (!shellCmdToken.startsWith("-")) {
                      return@map "adb shell $shellCmdToken"
                    } else {
                      return@map "adb shell"
                    }
                  }
                  return@map "$commandName $subCommand"
                }
              }
              return@map null
            }
            return@map commandName
          } else if (originalTokens.isNotEmpty()) {
            // No command token means the part holds only assignments, so the first variable name
            // plus `=` is offered.
            val firstToken = originalTokens[0]
            if (firstToken.contains("=")) {
              return@map "${firstToken.substringBefore("=")}="
            } else {
              return@map "$firstToken="
            }
          }
          return@map null
        }
        .mapNotNull { it }
        .distinct()
    }

    /**
     * Offers Only this time and Don't allow in every case. Always allow is added for each entry
     * that passes isSafeToAlwaysAllow, and Never allow only when exactly one entry was found.
     */
    override fun getApprovalOptions(context: Context): ApprovalOptions {
      val permission = SharedPermissions.EXECUTE_PERMISSION
      val subCommands = getSubCommandsToOfferForAutoApproval()
      val project = context.project

      // Description shown in the approval prompt.
      val description = buildString {
        append("The agent needs your permission to run the command `$command`.")

        appendRationale(context)

        appendLine()

        append("Allow agents and tools to use executable commands?")
      }

      val options = buildList {
        add(ApprovalOption("Only this time") {
          APPROVED
        })
        add(ApprovalOption("Don't allow") {
          DENIED
        })
        subCommands.forEach { subCommand ->
          if (isSafeToAlwaysAllow(subCommand, shellDialect) &&
            (!subCommand.endsWith("=") || ShellUtils.isSensitiveEnvVar(subCommand.dropLast(1), shellDialect))) {
            // Persistent option: it disables itself, adds the entry to the allowed patterns, and
            // returns a fresh decision for the whole request. That decision can still be ASK if
            // other parts remain unapproved.
            add(ApprovalOption("Always allow **`${subCommand}`**", persistent = true) { option ->
              option.enabled.value = false
              context.checker.updateState(permission) { currentState ->
                ExecutePermissionState.updateAllowedCommands(currentState, listOf(subCommand))
              }
              // Re-check the decision with the updated state.
              context.checker.getDecision(context, this@ExecutePermissionRequest)
            })
          }
        }

        // "Never allow" is only offered for a single sub-command.
        if (subCommands.size == 1) {
          // Stores the whole command line, not the short entry, as a deny pattern. matchesCommand
          // then denies parts equal to it or starting with its tokens.
          add(ApprovalOption("Never allow", "Automatically reject command in the future (best effort, some complex commands may still ask)") {
            context.checker.updateState(permission) { currentState ->
              ExecutePermissionState.updateDisallowedCommands(currentState, listOf(command))
            }
            DENIED
          })
        }
      }

      return ApprovalOptions(
        project = project,
        request = this,
        permission = permission,
        checker = context.checker,
        icon = permission.icon,
        description = description,
        options = options
      )
    }
  }

  companion object {
    /**
     * Splits a command string into its separate commands.
     */
    fun splitCommand(command: String, shellDialect: ShellDialect): List<String> {
      return ShellCommandParser.parse(command, shellDialect)
    }

    /**
     * Decides whether an entry may be offered for Always allow. Sensitive variable names, wrapper
     * commands, text with special shell characters and the programs listed below are refused. git
     * needs a subcommand in SAFE_GIT_SUBCOMMANDS; adb needs one in SAFE_ADB_SUBCOMMANDS or, for
     * adb shell, a command in SAFE_ADB_SHELL_COMMANDS, so `adb shell` alone returns false.
     */
    fun isSafeToAlwaysAllow(name: String, shellDialect: ShellDialect): Boolean {
      val cmdName = name.removeSuffix("=")
      if (ShellUtils.isSensitiveEnvVar(cmdName, shellDialect)) {
        return false
      }
      // The whole entry is passed, so only single-word entries such as `sudo` can match here; `git
      // status` is checked further down.
      val invocationCommand = isInvocationCommand(name, shellDialect)
      if (invocationCommand) {
        return false
      }
      if (ShellCommandParser.containsSpecialShellCharacters(name, shellDialect)) {
        return false
      }
      val tokens = ShellCommandParser.tokenize(name, shellDialect)
      if (tokens.isEmpty()) {
        return false
      }
      val command = ShellUtils.normalizeCommandName(tokens[0], shellDialect).lowercase()

      if (command == "git") {
        if (tokens.size < 2) return false
        val subCommand = tokens[1].lowercase()
        return subCommand in SafeCommandMatcher.SAFE_GIT_SUBCOMMANDS
      }

      if (command == "adb") {
        if (tokens.size < 2) return false
        val subCommand = tokens[1].lowercase()
        if (subCommand == "shell") {
          if (tokens.size < 3) return false
          val shellSubCommand = tokens[2].lowercase()
          return shellSubCommand in SafeCommandMatcher.SAFE_ADB_SHELL_COMMANDS
        }
        return subCommand in SafeCommandMatcher.SAFE_ADB_SUBCOMMANDS
      }

      // These programs can run further code or commands through their arguments, and allowing the
      // name would cover every argument, so they are never offered.
      when (command) {
        "chroot", "timeout", "ltrace", "python", "repeat",
        "source", "strace", "python3", "!", "&", ".", "if",
        "sg", "sh", "su", "awk", "cmd", "csh", "for", "gdb",
        "gem", "ksh", "lua", "npm", "npx", "php", "sed", "ssh",
        "zsh", "bash", "dash", "eval", "find", "java", "lldb",
        "node", "open", "perl", "pwsh", "ruby", "sudo", "tcsh",
        "javac", "runas", "until", "watch", "while", "builtin",
        "powershell", "command", "runuser" -> return false
      }

      return true
    }

    /**
     * Wrapper commands whose arguments hold another command that matchPart unwraps. Every dialect
     * other than PowerShell and cmd uses the last, Unix-style list.
     */
    private fun isInvocationCommand(command: String, shellDialect: ShellDialect): Boolean {
      val cmd = command.lowercase()
      return when (shellDialect) {
        ShellDialect.POWER_SHELL -> when (cmd) {
          "start-job", "set-variable", "foreach-object", "foreach", "invoke-expression", "&", ".", "for",
          "pwsh", "measure-command", "start", "powershell", "start-process", "new-item", "invoke-command",
          "set-item", "new-variable" -> true
          else -> false
        }
        ShellDialect.CMD -> when (cmd) {
          "cmd", "for", "set", "call", "start" -> true
          else -> false
        }
        else -> when (cmd) {
          "export", "renice", "setenv", "source", ".", "sh", "env", "ksh", "set",
          "zsh", "bash", "dash", "eval", "exec", "nice", "time", "nohup", "xargs",
          "parallel", "sudo" -> true
          else -> false
        }
      }
    }

    /**
     * Skips all the flags of the given invocation command. null means not a safe command.
     */
    private fun skipInvocationFlags(command: String, originalTokens: List<String>, shellDialect: ShellDialect): String? {
      // Returns the inner command text after the wrapper's own flags, re-escaped for the dialect.
      // It returns an empty string when nothing follows and null for a sensitive assignment.
      // `nohup make build` gives `make build`, `bash -c X` returns X unescaped as the script text,
      // and `eval a b` joins its arguments unescaped.
      assert(isInvocationCommand(command, shellDialect))
      if (originalTokens.isEmpty()) return ""
      var index = 0
      when (command) {
        "env" -> {
          // The command name is put back in front so the sensitive-assignment check sees a full
          // `env NAME=value` line.
          if (ShellCommandParser.isSensitiveEnvVarAssignment(listOf(command) + originalTokens, shellDialect)) {
            return null
          }
          index = SafeCommandMatcher.ENV_SPEC.skipFlags(originalTokens, 0, shellDialect)
        }
        "xargs" -> {
          index = SafeCommandMatcher.XARGS_SPEC.skipFlags(originalTokens, 0, shellDialect)
        }
        else -> when (command) {
          "eval" -> {
            return originalTokens.joinToString(" ")
          }
          "nice", "renice", "time", "sudo", "nohup" -> {
            // Skips leading dash options and stops at the first plain token, or just after `--`.
            while (index < originalTokens.size) {
              val token = originalTokens[index]
              if (token == "--") {
                index++
                break
              }
              if (token.startsWith("-")) {
                index++
              } else {
                break
              }
            }
          }
          "ksh", "zsh", "sh", "bash", "dash", "pwsh", "powershell", "cmd" -> {
            while (index < originalTokens.size) {
              val token = originalTokens[index]
              if (token == "--") {
                index++
                break
              }
              // `-c` (and `/c` or `/k` for cmd) returns the next token as the script to match, and
              // other flags are skipped. Without -c the remaining tokens are returned, e.g. `bash
              // run.sh` gives `run.sh`.
              if (token == "-c" || (shellDialect == ShellDialect.CMD && (token == "/c" || token == "/k"))) {
                index++
                return originalTokens.getOrNull(index) ?: ""
              } else if (token.startsWith("-") || shellDialect == ShellDialect.CMD && token.startsWith("/")) {
                index++
              } else {
                break
              }
            }
          }
          "export", "set", "setenv", "set-variable", "new-item", "set-item", "new-variable" -> {
            if (ShellCommandParser.isSensitiveEnvVarAssignment(listOf(command) + originalTokens, shellDialect)) {
              return null
            }
            // Assignments have no inner command, so the result is empty and the part is matched as
            // itself.
            index = originalTokens.size
          }
        }
      }
      return originalTokens.drop(index).joinToString(" ") { shellDialect.escapeToken(it) }
    }

    /**
     * Checks if the command is an assignment (e.g. `export ...` or `VAR=val`).
     */
    private fun isImplicitlyAllowedAssignment(part: String, originalTokens: List<String>, shellDialect: ShellDialect): Boolean {
      // Every token must be an assignment or one of export, set or setenv. `export FOO=bar`
      // qualifies unless FOO is sensitive or the text has special shell characters.
      if (originalTokens.isEmpty()) return false
      val isExportOrVar = originalTokens.all { it.contains("=") || it == "export" || it == "set" || it == "setenv" }
      // We need to carefully ensure the assignment does not contain dangerous command substitution.
      return isExportOrVar &&
             !ShellCommandParser.isSensitiveEnvVarAssignment(originalTokens, shellDialect) &&
             !ShellCommandParser.containsSpecialShellCharacters(part, shellDialect)
    }

    private fun isDangerous(
      part: String,
      originalTokens: List<String>,
      shellDialect: ShellDialect
    ): Boolean {
      return isDangerousFind(originalTokens, shellDialect) ||
             ShellCommandParser.containsSpecialShellCharacters(part, shellDialect)
    }

    /**
     * Checks if the find command contains options that trigger sub-commands or deletion.
     */
    private fun isDangerousFind(originalTokens: List<String>, shellDialect: ShellDialect): Boolean {
      if (originalTokens.isEmpty()) return false
      val index = ShellCommandParser.skipAssignments(originalTokens, shellDialect)
      val commandToken = originalTokens.getOrNull(index) ?: return false
      if (ShellUtils.normalizeCommandName(commandToken, shellDialect) != "find") return false

      // The search covers the command token and everything after it, so these options count
      // anywhere, e.g. `find . -name x -delete`.
      return originalTokens.drop(index).any {
        it == "-exec" || it == "-execdir" || it == "-ok" || it == "-okdir" ||
        it == "-delete" || it == "-fprint" || it == "-fprint0" || it == "-fprintf"
      }
    }

    /**
     * Checks if the executable name contains a path separator.
     */
    fun hasPath(name: String, shellDialect: ShellDialect): Boolean {
      // On sh only `/` separates directories, so a backslash counts as part of the name.
      if (shellDialect == ShellDialect.SH) {
        return name.contains("/")
      }
      // Other dialects accept both separators.
      return name.contains("/") || name.contains("\\")
    }

    private fun isSameCommand(requested: String, allowed: String, shellDialect: ShellDialect): Boolean {
      // `/usr/bin/ls` against `/bin/ls` fails on the parents `/usr/bin` and `/bin`, and requested
      // `ls` against allowed `/bin/ls` fails. Requested `/bin/ls` against allowed `ls` passes here
      // when the normalized names agree, and matchesCommand rejects that case for allow rules
      // only.
      if (requested == allowed) return true
      // The requested command must be the exact same command or have the same (case-insensitive) name and the same parent directory
      if (!ShellUtils.normalizeCommandName(requested, shellDialect).equals(ShellUtils.normalizeCommandName(allowed, shellDialect), ignoreCase = true)) return false
      if (hasPath(requested, shellDialect) && hasPath(allowed, shellDialect)) {
        val reqSlash = if (shellDialect == ShellDialect.SH) requested.lastIndexOf('/') else maxOf(requested.lastIndexOf('/'), requested.lastIndexOf('\\'))
        val reqParent = if (reqSlash == -1) "" else requested.substring(0, reqSlash)
        val allSlash = if (shellDialect == ShellDialect.SH) allowed.lastIndexOf('/') else maxOf(allowed.lastIndexOf('/'), allowed.lastIndexOf('\\'))
        val allParent = if (allSlash == -1) "" else allowed.substring(0, allSlash)
        if (reqParent != allParent) return false
      }
      // A bare command name does not match an allowed command that specifies a path.
      if (!hasPath(requested, shellDialect) && hasPath(allowed, shellDialect)) return false

      return true
    }
  }

  /**
   * A null decision means no rule decided. newWorkDir is set only on results that carry a cd
   * target or pass one on from a nested match.
   */
  data class MatchResult(val decision: PermissionDecision?, val newWorkDir: File? = null) {
    companion object {
      val NONE = MatchResult(null, null)
    }
  }
}
