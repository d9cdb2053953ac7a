/*
 * Builds a single module in projects that use the Lightbuild project system by turning the request
 * into one Lightbuild task, which LightbuildInvocationService executes. run narrows the tasks to
 * one module, resolves a holder module to its single buildable source-set child, and then picks
 * the debug APK task for app modules or the sole task for library modules. Any ambiguity or
 * unsupported module kind ends in error(), which throws IllegalStateException. Run-configuration
 * tasks that arrive without a module build task succeed without building anything.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.task.ExecuteRunConfigurationTask
import com.intellij.task.ModuleBuildTask
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.HolderModuleInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.UnknownModuleInfo

class LightbuildModuleBuildTaskRunner : ProjectTaskRunner() {

    /**
     * Run-configuration tasks are accepted so that they reach run, which reports success for them
     * unless a module build task is also present.
     */
    override fun canRun(project: Project, projectTask: ProjectTask, context: ProjectTaskContext?): Boolean {
        return ProjectSystemUtil.getProjectSystem(project) is LightbuildProjectSystem &&
                (projectTask is ModuleBuildTask || projectTask is ExecuteRunConfigurationTask)
    }

    override fun run(
        project: Project,
        context: ProjectTaskContext,
        vararg tasks: ProjectTask
    ): Promise<Result> {
        // The cast relies on canRun having checked the project system first; any other project
        // system would throw ClassCastException here.
        val lightbuildProjectSystem = ProjectSystemUtil.getProjectSystem(project) as LightbuildProjectSystem
        // For example, a lone ExecuteRunConfigurationTask returns an already resolved SUCCESS
        // promise and nothing is invoked.
        if (tasks.none { it is ModuleBuildTask }) return Promises.resolvedPromise(TaskRunnerResults.SUCCESS)
        // Repeated tasks for one module collapse into one. Several distinct modules
        // throws.
        val moduleToBuild = tasks
            .filterIsInstance<ModuleBuildTask>()
            .map { it.module }
            .distinct()
            .singleOrNull()
            ?: error("Building multiple modules at once isn't supported")

        // A holder module is built through its single buildable source set child
        val buildableModuleInfo = lightbuildProjectSystem
            .getModuleInfo(moduleToBuild)
            .let {
                when (it) {
                    is HolderModuleInfo -> it.childModuleNames
                        .mapNotNull {
                            // The child is looked up by name across all project modules, and a
                            // name with no matching module throws instead of being skipped.
                            val childModule = ProjectUtil.getModules(project).firstOrNull { module -> module.name == it }
                                ?: error("Couldn't find child module $it")
                            // A child that is not a source set module throws as well, instead of
                            // being dropped by mapNotNull.
                            val childModuleInfo =
                                lightbuildProjectSystem.getModuleInfo(childModule) as? SourceSetModuleInfo
                                    ?: error("Expected a source set module $it")

                            // App children always qualify. Library children qualify only with
                            // exactly one task of known output type, and other platforms yield
                            // null. singleOrNull then needs exactly one qualifying child, so a
                            // holder with a qualifying app child and a qualifying library child
                            // fails.
                            when (val platformInfo = childModuleInfo.platformInfo) {
                                is AndroidPlatformInfo.AppModuleInfo -> childModuleInfo
                                is AndroidPlatformInfo.LibraryModuleInfo -> {
                                    val singleTaskInfo = childModuleInfo.taskInfoList.singleOrNull()
                                    if (singleTaskInfo?.hasKnownOutputType == true) {
                                        childModuleInfo
                                    } else null
                                }

                                else -> null
                            }
                        }
                        .singleOrNull()
                        ?: error("Building is not supported for module ${moduleToBuild.name}")

                    is SourceSetModuleInfo -> it
                    is UnknownModuleInfo -> error("Building is not supported for module ${moduleToBuild.name}")
                }
            }

        // An app module may have many tasks, but exactly one must pass isDebugApkTask. A source
        // set library reached directly must have exactly one task, so one with two tasks throws
        // here.
        val taskInfo = when (val platformInfo = buildableModuleInfo.platformInfo) {
            is AndroidPlatformInfo.AppModuleInfo -> buildableModuleInfo.taskInfoList
                .filter { LightbuildTaskSelection.isDebugApkTask(it) }
                .singleOrNull() ?: error("App module debug apk task not found for module ${moduleToBuild.name}")

            is AndroidPlatformInfo.LibraryModuleInfo -> buildableModuleInfo.taskInfoList
                .singleOrNull() ?: error("Expected a single task for library for module ${moduleToBuild.name}")

            else -> error("Building is not supported for module ${moduleToBuild.name}")
        }

        // The service's promise is returned directly, so the task result comes from the
        // invocation.
        return project.service<LightbuildInvocationService>().execute(taskInfo)
    }
}
