// Stand-in for the IntelliJ Platform's com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetExclusionCondition:
// which files under a registered root are left out of the project.
package com.intellij.workspaceModel.core.fileIndex

import com.intellij.openapi.vfs.VirtualFile

interface WorkspaceFileSetExclusionCondition {
  fun shouldExclude(file: VirtualFile): Boolean
}
