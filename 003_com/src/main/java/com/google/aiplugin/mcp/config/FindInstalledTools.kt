package com.google.aiplugin.mcp.config

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks which command-line tools are installed in the environment's PATH.
 * Returns a [Triple] of booleans indicating if `npx`, `docker`, and `python` are available.
 */
suspend fun findInstalledTools(): Triple<Boolean, Boolean, Boolean> = withContext(Dispatchers.IO) {
    // A tool counts as installed when findInPath returns a path; null means it is absent.
    val hasNpx = PathEnvironmentVariableUtil.findInPath("npx") != null
    val hasDocker = PathEnvironmentVariableUtil.findInPath("docker") != null
    // Either name counts, so a system exposing only python3 still reports Python as available.
    val hasPython = PathEnvironmentVariableUtil.findInPath("python") != null || PathEnvironmentVariableUtil.findInPath("python3") != null
    Triple(hasNpx, hasDocker, hasPython)
}
