package com.android.tools.idea.projectsystem.lightbuild

import org.melrator.ide.api.model.schema.OutputType
import org.melrator.ide.api.model.schema.TaskInfo

/**
 * Picks an app module's tasks for the build actions. A task's packaging profile names its build
 * type ("debug", "release"); a task without one is a debug build.
 */
object LightbuildTaskSelection {
  private fun TaskInfo.isRelease() = packagingProfile?.contains("release", ignoreCase = true) == true

  /** The APK tasks of the module. */
  fun selectApkTasks(tasks: List<TaskInfo>): List<TaskInfo> = tasks.filter { it.outputType == OutputType.APK && !it.isTestOnly }

  fun isDebugApkTask(task: TaskInfo): Boolean = task.outputType == OutputType.APK && !task.isTestOnly && !task.isRelease()

  fun selectBundleTasks(tasks: List<TaskInfo>): List<TaskInfo> = tasks.filter { it.outputType == OutputType.AAB && !it.isTestOnly }

  fun selectReleaseBundleTasks(tasks: List<TaskInfo>): List<TaskInfo> = selectBundleTasks(tasks).filter { it.isRelease() }

  fun hasSignedReleaseBundleTask(tasks: List<TaskInfo>): Boolean = selectReleaseBundleTasks(tasks).any { it.isPackagingProfileSigned }
}
