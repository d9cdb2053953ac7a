package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.permissions.ExecutePermission.MatchResult
import com.google.aiplugin.agents.permissions.PermissionChecker.Context
import com.intellij.openapi.util.io.FileUtil
import java.io.File

/**
 * The commands that run without asking because they only read: listing and reading commands, and
 * the read-only subcommands of git and adb, on files the agent may read.
 */
object SafeCommandMatcher {
  /** The global flags a command takes before its subcommand; those in [withValue] take the next token. */
  class FlagSpec(private val withValue: Set<String>, val acceptsDoubleDash: Boolean = false) {
    /** The index of the first token from [start] on that is not a flag or a flag's value. */
    fun skipFlags(tokens: List<String>, start: Int, shellDialect: ShellDialect): Int {
      var i = start
      while (i < tokens.size) {
        val token = tokens[i]
        when {
          token == "--" -> return if (acceptsDoubleDash) i + 1 else i
          token in withValue -> i += 2
          token.startsWith("-") && token.length > 1 -> i++
          else -> return i
        }
      }
      return minOf(i, tokens.size)
    }
  }

  val GIT_GLOBAL_FLAG_SPEC = FlagSpec(setOf("-C", "-c", "--git-dir", "--work-tree", "--namespace", "--config-env"))
  val ADB_GLOBAL_FLAG_SPEC = FlagSpec(setOf("-s", "-t", "-H", "-P", "-L"))
  val ENV_SPEC = FlagSpec(setOf("-u", "--unset", "-C", "--chdir", "-S", "--split-string"), acceptsDoubleDash = true)
  val XARGS_SPEC = FlagSpec(setOf("-I", "-i", "-n", "-P", "-L", "-l", "-d", "-E", "-e", "-s", "-a"), acceptsDoubleDash = true)

  val SAFE_GIT_SUBCOMMANDS = setOf("status", "log", "diff", "show", "blame", "ls-files", "ls-tree", "rev-parse", "describe", "grep", "shortlog", "cat-file", "reflog", "whatchanged")
  val SAFE_ADB_SUBCOMMANDS = setOf("devices", "version", "get-state", "get-serialno", "get-devpath", "help")
  val SAFE_ADB_SHELL_COMMANDS = setOf("ls", "cat", "getprop", "dumpsys", "ps", "df", "pwd", "id", "uname", "wm", "date")

  /** Commands that only read or print and take file names as their arguments. */
  private val SAFE_COMMANDS = setOf(
    "ls", "cat", "head", "tail", "wc", "pwd", "echo", "grep", "egrep", "fgrep", "rg", "find", "file", "stat",
    "du", "df", "diff", "cmp", "sort", "uniq", "cut", "tr", "basename", "dirname", "realpath", "which", "whoami",
    "date", "tree", "less", "more", "cd", "true", "false", "printf", "nl", "od", "hexdump", "md5sum", "sha1sum", "sha256sum",
    "dir", "type", "get-childitem", "get-content", "get-location", "select-string", "write-output",
  )

  /** [target] as a file: absolute as it is, "~" from the user's home, else under [workDir]. */
  fun toAbsolutePath(target: String, workDir: File?): File? {
    val expanded = if (target == "~" || target.startsWith("~/")) System.getProperty("user.home") + target.substring(1) else target
    val file = File(expanded)
    val absolute = if (file.isAbsolute) file else File(workDir ?: return null, expanded)
    return File(FileUtil.toCanonicalPath(absolute.path))
  }

  /**
   * Approves [part] when it is a reading command whose file arguments the file permissions allow
   * reading from [workDir]; otherwise gives no decision, so the user is asked.
   */
  fun isSafeOrAllowedByExistingPermissions(context: Context, part: String, shellDialect: ShellDialect, workDir: File?): MatchResult {
    val tokens = ShellCommandParser.tokenize(part.trim(), shellDialect)
    val index = ShellCommandParser.skipAssignments(tokens, shellDialect)
    val command = tokens.getOrNull(index)?.let { ShellUtils.normalizeCommandName(it, shellDialect).lowercase() } ?: return MatchResult.NONE
    if (ShellCommandParser.containsSpecialShellCharacters(part, shellDialect)) return MatchResult.NONE
    val args = tokens.drop(index + 1)
    val safe = when (command) {
      "git" -> {
        val subIndex = GIT_GLOBAL_FLAG_SPEC.skipFlags(args, 0, shellDialect)
        args.take(subIndex).none { it == "-c" || it == "--config-env" || it.startsWith("--config-env=") } &&
          args.getOrNull(subIndex)?.lowercase() in SAFE_GIT_SUBCOMMANDS
      }
      "adb" -> {
        val sub = args.getOrNull(ADB_GLOBAL_FLAG_SPEC.skipFlags(args, 0, shellDialect))?.lowercase()
        sub in SAFE_ADB_SUBCOMMANDS
      }
      "find" -> args.none { it in setOf("-exec", "-execdir", "-ok", "-okdir", "-delete", "-fprint", "-fprint0", "-fprintf") }
      "sort" -> args.none { if (it.startsWith("--")) it.startsWith("--o") else it.startsWith("-") && 'o' in it }
      "uniq" -> args.filterIndexed { i, it -> (it == "-" || !it.startsWith("-")) && args.getOrNull(i - 1) !in setOf("-f", "-s", "-w") }.size <= 1
      else -> command in SAFE_COMMANDS
    }
    if (!safe) return MatchResult.NONE
    val newWorkDir = if (command == "cd") toAbsolutePath(args.firstOrNull() ?: "~", workDir) else null
    // Every path argument must be readable by the file permissions (a project file, or a folder
    // the user allowed); the working directory counts when no path is named.
    val paths = args.filter { !it.startsWith("-") }.mapNotNull { toAbsolutePath(it, workDir) }.filter { it.exists() }
      .ifEmpty { listOfNotNull(newWorkDir ?: workDir) }
    val allReadable = paths.all { file ->
      context.checker.getDecision(context, FilePermissionRequest.request(com.google.aiplugin.agents.tools.ToolContext(context.project, permissions = context.checker), file, FilePermission.FileOperation.READ)) == PermissionDecision.APPROVED
    }
    return if (allReadable) MatchResult(PermissionDecision.Approved("Reads only files the agent may read"), newWorkDir) else MatchResult(null, newWorkDir)
  }
}
