package com.google.aiplugin.mcp.config

import androidx.compose.runtime.MutableState

/**
 * Checks the installation status of supported command-line tools and updates the UI state.
 *
 * @param hasNpx State to hold `npx` availability.
 * @param filterNpx State to toggle `npx` search filter.
 * @param hasDocker State to hold `docker` availability.
 * @param filterDocker State to toggle `docker` search filter.
 * @param hasPython State to hold `python` availability.
 * @param filterPython State to toggle `python` search filter.
 */
suspend fun checkToolAvailability(
    hasNpx: MutableState<Boolean>,
    filterNpx: MutableState<Boolean>,
    hasDocker: MutableState<Boolean>,
    filterDocker: MutableState<Boolean>,
    hasPython: MutableState<Boolean>,
    filterPython: MutableState<Boolean>
) {
    // The PATH lookup runs on the IO dispatcher, and the states are written only after all three
    // checks finish.
    val (npxFound, dockerFound, pythonFound) = findInstalledTools()
    hasNpx.value = npxFound
    // Each search filter starts on only when its tool is found, so a missing tool's filter starts
    // off.
    filterNpx.value = npxFound
    hasDocker.value = dockerFound
    filterDocker.value = dockerFound
    hasPython.value = pythonFound
    filterPython.value = pythonFound
}
