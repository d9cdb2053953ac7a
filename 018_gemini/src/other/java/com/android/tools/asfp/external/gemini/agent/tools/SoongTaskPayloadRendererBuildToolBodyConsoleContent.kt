/*
 * Runs as a ProduceStateScope block: each invoke sets the produced value once, to the trimmed text
 * of the payload's consoleState.
 */
package com.android.tools.asfp.external.gemini.agent.tools

import androidx.compose.runtime.ProduceStateScope

/*
 * Produces the console content, keeping only the last lines of the console state.
 */
private class SoongTaskPayloadRendererBuildToolBodyConsoleContent(
    private val payload: SoongTaskPayload<*>,
) : suspend ProduceStateScope<String>.() -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<String>) {
        scope.updateConsole()
    }

    private suspend fun ProduceStateScope<String>.updateConsole() {
        value =
          renderConsoleOutput(payload.consoleState)
    }

    private fun renderConsoleOutput(fullText: String): String {
        return fullText.lines().takeLast(1000).joinToString("\n")
    }
}
