/*
 * Runs a git command in a repository directory and returns its captured output to a suspend
 * caller. A failure to start the process becomes a failed output, and a timeout destroys the
 * process.
 */
package com.google.aiplugin.agents.tools.vcs

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.SystemInfo
import java.nio.file.Path
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Sixty seconds.
 */
const val GIT_TIMEOUT_MS = 60000

suspend fun runGit(gitRoot: Path, args: Array<String>): ProcessOutput {
    val executable = if (SystemInfo.isWindows) "git.exe" else "git"

    val cmd = GeneralCommandLine()
        .withExePath(executable)
        .withWorkingDirectory(gitRoot)
        .withParameters(*args)

    val process = try {
        CapturingProcessHandler(cmd)
    } catch (e: ExecutionException) {
        // Launch failure becomes stderr text with exit code 1, marked neither timed out nor
        // cancelled.
        return ProcessOutput("", e.message ?: "", 1, false, false)
    }

    val output = coroutineToIndicator {
        val destroyOnTimeout = true
        process.runProcessWithProgressIndicator(ProgressManager.getGlobalProgressIndicator(), GIT_TIMEOUT_MS, destroyOnTimeout)
    }
    // Throws only if this coroutine was cancelled; otherwise the cancelled output is returned.
    if (output.isCancelled) coroutineContext.ensureActive()
    return output
}
