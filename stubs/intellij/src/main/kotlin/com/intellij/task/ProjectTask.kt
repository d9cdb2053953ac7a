// Stand-in for the IntelliJ Platform's com.intellij.task.ProjectTask: a unit of work for a ProjectTaskRunner.
package com.intellij.task

interface ProjectTask {
  val presentableName: String
}
