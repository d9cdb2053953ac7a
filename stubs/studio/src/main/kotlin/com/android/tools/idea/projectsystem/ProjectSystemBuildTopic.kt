// Stand-in for the IDE's com.android.tools.idea.projectsystem.PROJECT_SYSTEM_BUILD_TOPIC.
package com.android.tools.idea.projectsystem

import com.intellij.util.messages.Topic

@JvmField
val PROJECT_SYSTEM_BUILD_TOPIC: Topic<ProjectSystemBuildManager.BuildListener> =
  Topic.create("Project system build", ProjectSystemBuildManager.BuildListener::class.java)
