/*
 * Checks on the IO dispatcher whether npx, docker and python are found on the PATH, returning the
 * three results as a triple in that order.
 */
package com.google.aiplugin.mcp.config

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun detectRunners(): Triple<Boolean, Boolean, Boolean> {
    return withContext(Dispatchers.IO) {
        val hasNpx = PathEnvironmentVariableUtil.findInPath("npx") != null
        val hasDocker = PathEnvironmentVariableUtil.findInPath("docker") != null
        // Either python or python3 counts as Python.
        val hasPython = PathEnvironmentVariableUtil.findInPath("python") != null ||
            PathEnvironmentVariableUtil.findInPath("python3") != null
        Triple(hasNpx, hasDocker, hasPython)
    }
}
