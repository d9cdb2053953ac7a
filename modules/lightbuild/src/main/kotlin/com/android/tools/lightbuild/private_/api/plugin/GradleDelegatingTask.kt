package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.TaskExecutionContext

/** A task that a Gradle build runs ([gradleTaskPath]); [onComplete] gets Gradle's exit code. */
abstract class GradleDelegatingTask {
  lateinit var gradleTaskPath: String
  var executionContext: TaskExecutionContext? = null

  open fun onComplete(exitCode: Int) {}
}
