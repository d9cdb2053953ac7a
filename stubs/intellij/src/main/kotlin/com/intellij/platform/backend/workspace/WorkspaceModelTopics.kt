// Stand-in for the IntelliJ Platform's com.intellij.platform.backend.workspace.WorkspaceModelTopics: the topic the
// workspace model publishes its changes on.
package com.intellij.platform.backend.workspace

import com.intellij.util.messages.Topic

object WorkspaceModelTopics {
  @JvmField
  val CHANGED: Topic<WorkspaceModelChangeListener> = Topic("workspace model changes", WorkspaceModelChangeListener::class.java)
}
