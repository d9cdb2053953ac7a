// Stand-in for the IntelliJ Platform's com.intellij.task.ProjectTaskRunner: runs project tasks (module builds) of the
// kinds it can run (extension point com.intellij.projectTaskRunner); its Result type.
package com.intellij.task

abstract class ProjectTaskRunner {
  open fun canRun(projectTask: ProjectTask): Boolean = false

  open fun canRun(project: com.intellij.openapi.project.Project, projectTask: ProjectTask, context: ProjectTaskContext?): Boolean =
    canRun(projectTask)

  open fun run(
    project: com.intellij.openapi.project.Project,
    context: ProjectTaskContext,
    vararg tasks: ProjectTask,
  ): org.jetbrains.concurrency.Promise<Result> = org.jetbrains.concurrency.AsyncPromise<Result>().apply { setResult(TaskRunnerResults.ABORTED) }

  interface Result {
    val isAborted: Boolean
    val hasErrors: Boolean
  }
}
