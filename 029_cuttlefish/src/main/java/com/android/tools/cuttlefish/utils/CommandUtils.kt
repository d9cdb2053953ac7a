package com.android.tools.cuttlefish.utils

import java.io.IOException
import java.util.concurrent.TimeUnit

class CommandUtils {
    companion object {
        /**
         * Checks if a command is available in the system's PATH.
         *
         * This method is cross-platform and works on Linux, macOS, and Windows.
         *
         * @param commandName The name of the command to check (e.g., "bash", "git", "node").
         * @return `true` if the command is found in the system's PATH and is executable,
         *         `false` otherwise.
         */

        fun isCommandAvailable(commandName: String): Boolean {
            val isWindows = System.getProperty("os.name").lowercase().contains("win")
            val commandTokens = when {
                isWindows -> arrayOf("where", commandName)
                else -> arrayOf("which", commandName)
            }

            return try {
                val process = ProcessBuilder(*commandTokens)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()

                when {
                    process.waitFor(5, TimeUnit.SECONDS) -> process.exitValue() == 0
                    else -> {
                        process.destroyForcibly()
                        false
                    }
                }
            } catch (_: IOException) {
                false
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                false
            }
        }
    }
}
