package com.google.aiplugin.agents.tools.vcs

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import javax.swing.Icon
import kotlinx.serialization.Serializable

/**
 * Executes a Git CLI command. Only specific subcommands may be used.
 */
class GitTool @JvmOverloads internal constructor(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<GitTool.Args> {
  override val name: String = "git"

  /**
   * The allowed subcommands are interpolated once, when the tool is constructed, so the listed
   * names match the set checked in start().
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
   * Only the subcommand is shown. An empty list falls back to plain "Running git" instead of
   * calling first().
   */
  override fun getDisplayText(args: Args) =
    if (args.args.isEmpty()) "Running git" else "Running git ${args.args.first()}"

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    object : ToolHandler {

      override fun getArgs(): Args {
        return args
      }

      override fun getTool(): Tool<Args> {
        return this@GitTool
      }

      override fun getImage(): Icon? = null

      override suspend fun start(jsonArgs: Args) {
        val gitArgs = jsonArgs.args
        // Quick synchronous syntactical check that the first argument is an allowed subcommand.
        if (gitArgs.isEmpty()) {
          context.httpFlow.emitToolFailure(
            this@GitTool,
            args,
            errorMessage("Expected at least one argument to git")
          )
          return
        }
        val command = gitArgs.first()
        // Only the first argument is checked, by exact string match against the allowed set; later
        // flags and paths are passed through unchecked.
        if (command !in ALLOWED_GIT_COMMANDS) {
          context.httpFlow.emitToolFailure(
            this@GitTool,
            args,
            errorMessage("Command $command not valid for Git")
          )
        }
      }
    }
}
