package com.android.tools.asfp.soong.project

import com.intellij.workspaceModel.core.fileIndex.impl.SkipAddingToWatchedRootsData

/**
 * Marker data for workspace file sets whose roots should not be added to the VFS watched roots.
 */
internal object AndroidWorkspaceRootFileSetData : SkipAddingToWatchedRootsData
