package com.android.tools.asfp.soong.build

import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.project.AsfpProjectManager
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.project.Project
import java.util.UUID

data class SoongBuildTask(
    override val project: Project,
    override val uuid: UUID = UUID.randomUUID(),
    override val parentSync: UUID? = null,
    /**
     * Targets passed to the m command, which is the last command added to the command line
     * unless [customCommand] is set. The m arguments from the AsfpProjectManager are also used
     * when [useProjectArgs] is true. The lunch target defined in the asfp project configuration
     * is always used.
     */
    val targets: List<String> = emptyList(),
    /**
     * If some very specific build behaviour is desired, and the commands that are added to the
     * command line by default cannot be used, custom commands can be used here.
     * In the case of custom commands, the arguments of the project will not be used.
     * However, the process working directory, the lunch target and the environment
     * variables are still used.
     */
    val customCommand: List<String> = emptyList(),
    /**
     * Additional m arguments, appended after the arguments of the asfp project.
     * If no additional arguments are desired, this can be left empty.
     */
    val additionalArgs: List<String> = emptyList(),
    /**
     * When set to false, the arguments set for the AOSP project will not be used.
     */
    val useProjectArgs: Boolean = true,
    /**
     * Additional environment variables, added on top of the ones of the asfp project.
     * In cases where no additional environment variables are required, this can be left empty.
     */
    val additionalEnv: Map<String, String> = emptyMap(),
    /**
     * When set to false, the environment variables set for the AOSP project will not be used.
     */
    val useProjectEnv: Boolean = true
) : AbstractSoongTask() {
    override val taskType = TaskType.BUILD
    /**
     * Construction throws IllegalArgumentException when the project has no asfp config, so every
     * task has a repo directory and a lunch target.
     */
    private val asfpConfig: AsfpProjectConfig = AsfpProjectManager.getInstance(project).asfpConfig
        ?: throw IllegalArgumentException("Project config not initialized")
    private val workingDirectory = asfpConfig.repo
    private val lunchTarget = asfpConfig.lunch
    /**
     * Project flags come first, then additionalArgs. For example, ["-j8"] + ["-k"] gives ["-j8",
     * "-k"].
     */
    private val args = (if (useProjectArgs) AsfpProjectManager.getInstance(project).buildFlags else emptyList()) + additionalArgs
    /**
     * Map addition lets additionalEnv override project variables that have the same key.
     */
    private val env = (if (useProjectEnv) AsfpProjectManager.getInstance(project).environmentVariables else emptyMap()) + additionalEnv
    /**
     * This is rebuilt on each access. Steps are joined with "&&", so if envsetup or lunch fails,
     * nothing after it runs. Each customCommand entry becomes its own step, and entries are passed
     * to bash unquoted.
     */
    override val commandLine: GeneralCommandLine
        get() = run {
            /**
             * Setup the m command that will be added to the command line by default along with the
             * selected arguments and targets.
             */
            val args = args.joinToString(" ", prefix = " ").ifBlank { "" }
            // The prefix is added even for an empty list, giving " ", which ifBlank turns into ""
            // so the command has no trailing space. For example, args ["-j8"] and targets
            // ["droid"] give "m -j8 droid", and no args and no targets give "m".
            val targets = targets.joinToString(" ", prefix = " ").ifBlank { "" }
            val buildCommand = "m$args$targets"
            /**
             * All set up, now we generate the command to be executed in the UNIX format.
             */
            val command = listOf(
                "source build/envsetup.sh",
                "lunch %s".format(lunchTarget),
                *customCommand.ifEmpty { listOf(buildCommand) }.toTypedArray()
            ).joinToString(" && ")
            /**
             * Finally, we generate the GeneralCommandLine instance using all the information previously
             * assembled, running the command through /bin/bash.
             */
            GeneralCommandLine()
                .withWorkDirectory(workingDirectory)
                .withEnvironment(env)
                .withExePath("/bin/bash")
                .withParameters("-c")
                .withParameters(command)
        }

    override fun createProcessHandler(processListeners: List<ProcessListener>): SoongTaskProcessHandler {
        return SoongBuildTaskProcessHandler(this).apply {
            // The task is the parent disposable, so these listeners are removed when the task is
            // disposed.
            processListeners.forEach { addProcessListener(it, this@SoongBuildTask) }
        }
    }
}
