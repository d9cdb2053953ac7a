/*
 * Drives a Lightbuild test task through a process handler that has no OS process behind it. On
 * start, it asks the project's LightbuildInvocationService to execute the task, passes each
 * message through LightbuildTestOutputFilter, and emits the filtered text as stdout.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.lightbuild.filters.LightbuildTestOutputFilter
import com.intellij.execution.process.NopProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.VisibleForTesting
import org.melrator.ide.api.model.schema.TaskInfo

class LightbuildTestProcessHandler(private val project: Project, @VisibleForTesting internal val task: TaskInfo) :
  NopProcessHandler() {
  override fun startNotify() {
    super.startNotify()
    val invocationService = project.service<LightbuildInvocationService>()
    val outputFilter = LightbuildTestOutputFilter { text ->
      notifyTextAvailable(text, ProcessOutputTypes.STDOUT)
    }
    invocationService.execute(task) { message -> outputFilter.filter(message) }
      .onSuccess {
        // Success ends the handler with exit code 0, and any error ends it with 1.
        notifyProcessTerminated(0)
      }.onError {
        notifyProcessTerminated(1)
      }
  }
}
