// Stand-in for the IDE's com.android.tools.idea.projectsystem.ProjectSystemBuildUtil: the project system build topic.
package com.android.tools.idea.projectsystem

import com.intellij.util.messages.Topic

object ProjectSystemBuildUtil {
  @JvmField
  val PROJECT_SYSTEM_BUILD_TOPIC: Topic<ProjectSystemBuildManager.BuildListener> =
    com.android.tools.idea.projectsystem.PROJECT_SYSTEM_BUILD_TOPIC
}
