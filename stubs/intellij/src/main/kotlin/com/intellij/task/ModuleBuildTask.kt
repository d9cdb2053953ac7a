// Stand-in for the IntelliJ Platform's com.intellij.task.ModuleBuildTask: build one module.
package com.intellij.task

import com.intellij.openapi.module.Module

interface ModuleBuildTask : ProjectTask {
  val module: Module

  override val presentableName: String get() = "Module '${module.name}' build task"
}
