// Stand-in for the IntelliJ Platform's com.intellij.platform.backend.workspace.WorkspaceModelChangeListener: told of
// each update of a project's workspace model (project listeners on WorkspaceModelTopics.CHANGED).
package com.intellij.platform.backend.workspace

import com.intellij.platform.workspace.storage.VersionedStorageChange

interface WorkspaceModelChangeListener {
  fun changed(event: VersionedStorageChange) {}
}
