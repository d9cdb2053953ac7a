/*
 * Provides an agent tool that runs a restricted set of Git commands in the IDE project's
 * repository. GitTool supplies the name, the description and the argument type, and its handler
 * checks the subcommand before passing control to handleGitRequest. That function rejects
 * disallowed options and resolves the repository root through the IDE's VCS manager. It refuses
 * repositories that contain .aiexclude files and saves open documents on the EDT. It then hands
 * the root path and arguments to runGit and returns exit code, stdout and stderr as JSON, with
 * long output truncated.
 */
package com.google.aiplugin.agents.tools.vcs

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import kotlinx.serialization.Serializable
import com.google.aiplugin.agents.Response
import com.google.gson.Gson
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vfs.toNioPathOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * Executes a Git CLI command. Only specific subcommands may be used.
 */
class GitTool @JvmOverloads internal constructor(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<GitTool.Args> {
  override val name: String = "git"

  /**
   * ALLOWED_GIT_COMMANDS is interpolated into this text, so the list the model sees always matches
   * the list that is enforced.
   */
  override val description: String = """
    git() runs a Git CLI command and returns the exit code, stdout, and stderr.

    Arguments:
      repoRoot: absolute path to the Git repository root directory (containing the .git directory),
                or any context file located inside the repository
      args: Git command arguments (see below for allowed subcommands)

    Example:
      git(
        repoRoot = '/path/to/project',
        args = ['log', '-10', '--', '/path/to/project/file.kt']
      )

    The first Git command argument *must* be one of the following subcommands:
    ${ALLOWED_GIT_COMMANDS.joinToString()}

    The Git command will always be executed from the root of the Git repository.
    If you do not know the Git repo root, you can pass a context file instead, and
    this tool will find the Git repo root automatically.

    If you need to pass a file path as an argument to the Git command, prefer adding it after the
    pathspec delimiter (--) and prefer absolute file paths when possible (to avoid ambiguity).

    Some Git commands may be slow when running in large projects. Use well-known Git
    flags to optimize queries when possible. For example, when looking for recent
    commits, consider passing -5 or -10 to limit the commit history to a small handful
    of commits.
    """.trimIndent()

  @Serializable data class Args(val repoRoot: String, val args: List<String>)

  data class Result(val exitCode: Int, val stdout: String, val stderr: String)

  /**
   * Only the subcommand is shown, so paths and option values never appear in the display text.
   */
  override fun getDisplayText(args: Args) =
    if (args.args.isEmpty()) "Running git" else "Running git ${args.args.first()}"

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    object : ToolHandler {
      // This early check returns a specific message before any file-system or VCS work;
      // handleGitRequest repeats the subcommand check, so callers that invoke it directly are
      // still restricted.
      override suspend fun handle(): Response {
        val gitArgs = args.args
        // Quick synchronous syntactical check that the first argument is an allowed subcommand.
        if (gitArgs.isEmpty()) {
          return Response(null, "Expected at least one argument to git")
        }
        val command = gitArgs.first()
        if (command !in ALLOWED_GIT_COMMANDS) {
          return Response(null, "Command $command not valid for Git")
        }
        return handleGitRequest(context, fileSystem, args)
      }
    }
}

/**
 * Only the first Git argument is matched against this array, by exact string equality.
 */
@VisibleForTesting val ALLOWED_GIT_COMMANDS = arrayOf(
    "blame",
    "diff",
    "grep",
    "help",
    "log",
    "shortlog",
    "show",
    "status",
    "ls-files",
    "ls-tree",
    "merge-tree",
    "rev-list",
    "rev-parse"
)

internal suspend fun handleGitRequest(
    context: ToolContext,
    fileSystem: VirtualFileSystem,
    args: GitTool.Args
): Response {
    // getOrNull turns an empty argument list into an error response instead of an exception.
    val subcommand = args.args.getOrNull(0) ?: return Response(null, "no args given for Git command")

    if (!ALLOWED_GIT_COMMANDS.contains(subcommand)) {
        return Response(null, "'$subcommand' is not among the list of allowed Git subcommands")
    }

    val disallowedOption = findDisallowedOption(subcommand, args.args.drop(1))
    if (disallowedOption != null) {
        return Response(null, "'$disallowedOption' is not allowed for Git commands in this context")
    }

    // repoRoot may be the root itself or any file inside the repository, because the VCS manager
    // maps either to the enclosing VCS root.
    val providedRoot = fileSystem.findFileByPath(args.repoRoot)
    val vcsManager = ProjectLevelVcsManager.getInstance(context.project)
    val vcsRoot = vcsManager.getVcsRootObjectFor(providedRoot)

    if (vcsRoot == null) {
        val allSupportedVcss = vcsManager.allSupportedVcss
        // If the Git VCS is registered, the path simply lies outside any repository; otherwise the
        // Git plugin itself is unavailable.
        if (allSupportedVcss.any { it.name == GIT_VCS_NAME }) {
            return Response(null, "Git repository root not found")
        } else {
            return Response(null, "Git not supported; is the Git IDE plugin missing?")
        }
    }

    val vcsRootPath = vcsRoot.path.toNioPathOrNull()
        ?: return Response(null, "unable to convert VCS root to local file path")
    val vcsName = vcsRoot.vcs?.name ?: "<Unknown>"
    if (vcsName != GIT_VCS_NAME) return Response(null, "the VCS is not Git, instead it is: $vcsName")

    // Git commands are refused in repositories that contain .aiexclude files.
    val aiExcludeSearch = runGit(vcsRootPath, arrayOf("ls-files", "--", ":/.aiexclude", ":/*/.aiexclude"))
    if (aiExcludeSearch.exitCode != 0) {
        return Response(null, "failed to query for .aiexclude files: ${aiExcludeSearch.stderr}")
    } else if (aiExcludeSearch.stdoutLines.isNotEmpty()) {
        return Response(
            null,
            "This Git repository contains .aiexclude files. As a precaution, " +
                    "Git commands are blocked in this context."
        )
    }

    // Editor changes are written to disk first so that Git reads current file contents; the save
    // runs on the EDT.
    withContext(Dispatchers.EDT) {
        FileDocumentManager.getInstance().saveAllDocuments()
    }

    val output = runGit(vcsRootPath, args.args.toTypedArray())
    // A timed-out run keeps whatever output it produced, and the marker in stderr tells the caller
    // that the output is incomplete.
    if (output.isTimeout) output.appendStderr("\n<TIMED_OUT_AFTER_${GIT_TIMEOUT_MS}_MS>")
    return Response(
        Gson().toJson(
            GitTool.Result(
                output.exitCode,
                output.stdout.truncateOutput(),
                output.stderr.truncateOutput()
            )
        )
    )
}

// Options that write files or launch other programs; long options may be abbreviated by Git.
private fun findDisallowedOption(subcommand: String, options: List<String>): String? {
    for (arg in options) {
        // Everything after '--' is a pathspec, so scanning stops there and paths that look like
        // options are not rejected.
        if (arg == "--") break
        if (arg.startsWith("--")) {
            // Abbreviations are matched by prefix, e.g. '--out=x' gives 'out', which starts
            // 'output' and is rejected; '--ext' likewise matches 'ext-diff'.
            val name = arg.substring(2).substringBefore('=')
            // The isNotEmpty guard matters because every string starts with the empty string, so
            // '--=x' would otherwise be rejected.
            if (name.isNotEmpty() && DISALLOWED_GIT_LONG_OPTIONS.any { it.startsWith(name) }) return arg
        } else if (subcommand == "grep" && arg.startsWith("-") && arg.contains('O')) {
            return arg
        }
    }
    return null
}

private val DISALLOWED_GIT_LONG_OPTIONS = arrayOf("output", "open-files-in-pager", "ext-diff")

private fun String.truncateOutput(): String {
    if (length < GIT_MAX_OUTPUT_LENGTH) {
        return this
    }
    // Keeps the first and last 50,000 characters; e.g. a 120,000-character string keeps indices 0
    // until 50,000 and 70,000 until 120,000, with a marker between them.
    return subSequence(0, GIT_MAX_OUTPUT_LENGTH / 2).toString() +
            "\n<...OUTPUT_TRUNCATED_DUE_TO_LENGTH...>\n" +
            subSequence(length - GIT_MAX_OUTPUT_LENGTH / 2, this.length).toString()
}

/**
 * This is compared with the VCS names reported by ProjectLevelVcsManager.
 */
private const val GIT_VCS_NAME = "Git"

private const val GIT_MAX_OUTPUT_LENGTH = 100_000
