// Stand-in for the IntelliJ Platform's com.intellij.task.ProjectTaskManager: builds modules through the first
// registered ProjectTaskRunner (extension point com.intellij.projectTaskRunner) that can run the tasks.
package com.intellij.task

import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * Hands all module builds to one runner that can run every task, else fails the promise; the
 * platform instead splits tasks among runners.
 */
@Service(Service.Level.PROJECT)
class ProjectTaskManager(private val project: Project) {
  private class ModuleBuildTaskImpl(override val module: Module) : ModuleBuildTask

  fun build(vararg modules: Module): Promise<ProjectTaskRunner.Result> {
    val tasks = modules.map { ModuleBuildTaskImpl(it) }.toTypedArray<ProjectTask>()
    val context = ProjectTaskContext()
    val runner = EP_NAME.extensionList.firstOrNull { runner -> tasks.all { runner.canRun(project, it, context) } }
      ?: return AsyncPromise<ProjectTaskRunner.Result>().apply { setError(IllegalStateException("No project task runner can build ${modules.joinToString { it.name }}")) }
    return runner.run(project, context, *tasks)
  }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ProjectTaskRunner> = ExtensionPointName.create("com.intellij.projectTaskRunner")

    @JvmStatic fun getInstance(project: Project): ProjectTaskManager = project.getService(ProjectTaskManager::class.java)
  }
}
