/*
 * Holds what a Soong build step needs and turns it into a bash command line. create reads the
 * project's config, build top, flags and environment, optionally merges in the caller's extras,
 * and returns the context. buildCommandLine then chains envsetup, lunch and the given commands
 * with &&, so each step runs only if the one before it succeeded.
 */
package com.android.tools.asfp.soong.build

import com.android.tools.asfp.project.getAndroidBuildTop
import com.android.tools.asfp.project.getAsfpBuildFlags
import com.android.tools.asfp.project.getAsfpConfig
import com.android.tools.asfp.project.getAsfpEnvironmentVariables
import com.intellij.execution.CommandLineUtil
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project

data class SoongTaskContext(
    val workingDirectory: String,
    val lunchTarget: String,
    val args: List<String>,
    val env: Map<String, String>
) {
    fun buildCommandLine(vararg commands: String): GeneralCommandLine {
        return buildCommandLine(commands.toList())
    }

    // Runs the commands in a bash shell after setting up the build environment and selecting the lunch target.
    fun buildCommandLine(commands: List<String>): GeneralCommandLine {
        // The target is POSIX-quoted so that a value with spaces or shell characters stays a
        // single argument to lunch, while the caller's commands are passed on unquoted.
        val lunchCommand = "lunch " + CommandLineUtil.posixQuote(lunchTarget)
        // envsetup must be sourced first because it defines lunch; commands ["m foo"] with target
        // T give "source build/envsetup.sh && lunch <quoted T> && m foo".
        val fullCommand = (listOf("source build/envsetup.sh", lunchCommand) + commands)
            .joinToString(COMMAND_SEPARATOR)

        return GeneralCommandLine()
            .withWorkDirectory(workingDirectory)
            .withEnvironment(env)
            .withExePath(SHELL_PATH)
            .withParameters(SHELL_ARG, fullCommand)
    }

    companion object {
        private const val SHELL_PATH = "/bin/bash"
        private const val SHELL_ARG = "-c"
        private const val COMMAND_SEPARATOR = " && "

        fun create(
            project: Project,
            additionalArgs: List<String> = emptyList(),
            useProjectArgs: Boolean = true,
            additionalEnv: Map<String, String> = emptyMap(),
            useProjectEnv: Boolean = true,
        ): SoongTaskContext {
            // Fails fast when no config exists, since the lunch target comes from it.
            val config = project.getAsfpConfig()
                ?: throw IllegalArgumentException("Project config not initialized")

            return SoongTaskContext(
                workingDirectory = project.getAndroidBuildTop(),
                lunchTarget = config.lunch,
                args = (if (useProjectArgs) project.getAsfpBuildFlags() else emptyList()) + additionalArgs,
                env = (if (useProjectEnv) project.getAsfpEnvironmentVariables() else emptyMap()) + additionalEnv
            )
        }
    }
}
