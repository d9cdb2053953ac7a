// Stand-in for the IntelliJ Platform's com.intellij.task.ProjectTaskContext: what a run of project tasks was asked for.
package com.intellij.task

class ProjectTaskContext(val sessionId: Any? = null)
