// Stand-in for the IntelliJ Platform's com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind: what a
// registered file set is to the project.
package com.intellij.workspaceModel.core.fileIndex

enum class WorkspaceFileKind { CONTENT, TEST_CONTENT, CONTENT_NON_INDEXABLE, EXTERNAL, EXTERNAL_SOURCE, CUSTOM }
