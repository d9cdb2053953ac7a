package com.android.tools.asfp.run

import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.idea.concurrency.createChildScope
import com.intellij.execution.BeforeRunTask
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope

/**
 * Configuration to build an Android product via make and the
 * [Soong build system](https://source.android.com/docs/setup/build).
 */
class SoongBuildBeforeRunTask(rcId: String, buildCommand: BuildCommand? = null): BeforeRunTask<SoongBuildBeforeRunTask>(ID), PersistentStateComponent<SoongBuildBeforeRunTaskState> {

    companion object {
        /**
         * The KEY to register [SoongBuildBeforeRunTask].
         */
        val ID: Key<SoongBuildBeforeRunTask> = Key.create("SoongBuild.BeforeRunTask")

        // A single console is shared by all IntelliJ clients calling this.
        val consoleView: Key<ConsoleView> = Key.create("SoongBuild.ConsoleView")

        // TODO: This context should probably not be created at the class level
        val scope: CoroutineScope = AsfpApplicationManager.getInstance().rootScope.createChildScope(isSupervisor = true, CoroutineName("SoongBuildBeforeRunTask"), null)

        /** A map that associates build time arg strings to corresponding [BuildCommand]. */
        val buildTargetOptions: Map<String, BuildCommand> = BuildCommand.entries.associateBy { it.command }

        /**
         * Constructs a build command for the target.
         *
         * @param lunchTarget The lunch target to build.
         * @param buildCommand Build target passed to make.
         *
         * @return A list of commands to be compiled into one script.
         */
        fun getBuildCommand(lunchTarget: String, buildCommand: String): List<String> {
            // Everything runs inside one bash process, so functions defined by envsetup.sh and
            // variables exported by lunch are still visible to the build command.
            val cmd = mutableListOf("/bin/bash", "-c")

            // pipe commands
            val pipedCommands = listOf("source build/envsetup.sh",
                String.format("lunch %s", lunchTarget),
                buildCommand
            ).joinToString(" && ")
            // Steps are joined with &&, so a failed source or lunch stops the chain before the
            // build. For example, target "x" with "m sync" gives [/bin/bash, -c, "source
            // build/envsetup.sh && lunch x && m sync"].
            cmd.add(pipedCommands)

            return cmd
        }
    }

    /** The state to hold [BuildCommand]. */
    private var taskState: SoongBuildBeforeRunTaskState

    init {
        // The command may be null when no build mode has been chosen yet.
        taskState = SoongBuildBeforeRunTaskState().apply {
            this.id = rcId
            this.command = buildCommand
        }
    }

    override fun getState(): SoongBuildBeforeRunTaskState {
        return taskState
    }

    override fun loadState(state: SoongBuildBeforeRunTaskState) {
        // Clearing the count keeps freshly loaded state from being treated as a user modification.
        state.resetModificationCount()
        taskState = state
    }

    override fun equals(other: Any?): Boolean {
        if (!super.equals(other)) {
            return false
        }
        // Tasks that match on base fields still differ when their run configuration id or build
        // command differs.
        return taskState == (other as SoongBuildBeforeRunTask).taskState
    }

    override fun hashCode(): Int {
        return super.hashCode() + taskState.hashCode()
    }
}
