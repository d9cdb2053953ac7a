// Stand-in for the IntelliJ Platform's com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetData: data a
// contributor attaches to a file set it registers.
package com.intellij.workspaceModel.core.fileIndex

interface WorkspaceFileSetData
