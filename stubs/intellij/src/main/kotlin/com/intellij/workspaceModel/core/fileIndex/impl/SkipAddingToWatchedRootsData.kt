// Stand-in for the IntelliJ Platform's com.intellij.workspaceModel.core.fileIndex.impl.SkipAddingToWatchedRootsData:
// file set data saying the set's root is not watched for changes by the file index.
package com.intellij.workspaceModel.core.fileIndex.impl

import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetData

interface SkipAddingToWatchedRootsData : WorkspaceFileSetData
