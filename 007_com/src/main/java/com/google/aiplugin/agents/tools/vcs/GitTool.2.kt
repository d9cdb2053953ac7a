package com.google.aiplugin.agents.tools.vcs

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.Gson
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.toNioPathOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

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
    val subcommand = args.args.getOrNull(0) ?: return Response(null, "no args given for Git command")

    if (!ALLOWED_GIT_COMMANDS.contains(subcommand)) {
        return Response(null, "'$subcommand' is not among the list of allowed Git subcommands")
    }

    val disallowedOption = findDisallowedOption(subcommand, args.args.drop(1))
    if (disallowedOption != null) {
        return Response(null, "'$disallowedOption' is not allowed for Git commands in this context")
    }

    val providedRoot = fileSystem.findFileByPath(args.repoRoot)
    val vcsManager = ProjectLevelVcsManager.getInstance(context.project)
    val vcsRoot = vcsManager.getVcsRootObjectFor(providedRoot)

    if (vcsRoot == null) {
        val allSupportedVcss = vcsManager.allSupportedVcss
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

    withContext(Dispatchers.EDT) {
        FileDocumentManager.getInstance().saveAllDocuments()
    }

    val output = runGit(vcsRootPath, args.args.toTypedArray())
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
        if (arg == "--") break
        if (arg.startsWith("--")) {
            val name = arg.substring(2).substringBefore('=')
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
    return subSequence(0, GIT_MAX_OUTPUT_LENGTH / 2).toString() +
            "\n<...OUTPUT_TRUNCATED_DUE_TO_LENGTH...>\n" +
            subSequence(length - GIT_MAX_OUTPUT_LENGTH / 2, this.length).toString()
}

private const val GIT_VCS_NAME = "Git"

private const val GIT_MAX_OUTPUT_LENGTH = 100_000
