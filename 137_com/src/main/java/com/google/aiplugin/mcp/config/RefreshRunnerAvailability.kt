/*
 * Detects which runners are on the PATH and writes each result into both its availability state
 * and its filter state, so each filter resets to match what is installed.
 */
package com.google.aiplugin.mcp.config

import androidx.compose.runtime.MutableState

internal suspend fun refreshRunnerAvailability(
    hasNpxState: MutableState<Boolean>,
    filterNpxState: MutableState<Boolean>,
    hasDockerState: MutableState<Boolean>,
    filterDockerState: MutableState<Boolean>,
    hasPythonState: MutableState<Boolean>,
    filterPythonState: MutableState<Boolean>
) {
    // Destructuring relies on the triple order npx, Docker, Python used by detectRunners.
    val (hasNpx, hasDocker, hasPython) = detectRunners()
    // Each runner filter starts enabled only when that runner is installed
    hasNpxState.value = hasNpx
    filterNpxState.value = hasNpx
    hasDockerState.value = hasDocker
    filterDockerState.value = hasDocker
    hasPythonState.value = hasPython
    filterPythonState.value = hasPython
}
