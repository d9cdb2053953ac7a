package com.android.tools.asfp.sync

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.vfs.VfsUtil
import java.nio.file.Path

/**
 * Re-syncs the freshly built outputs into the VFS, then restarts the daemon
 * code analyzer.
 */
private fun DependencyBuildService.markGeneratedFilesDirty(builtFiles: List<Path>) {
  // Synchronously refresh each built file in the VFS before restarting the daemon below.
  VfsUtil.markDirtyAndRefresh(false, false, true, *builtFiles.toTypedArray())
  // Runs only after the synchronous refresh returns, so re-analysis sees the newly built files.
  DaemonCodeAnalyzer.getInstance(project).restart("Generated files built")
}
