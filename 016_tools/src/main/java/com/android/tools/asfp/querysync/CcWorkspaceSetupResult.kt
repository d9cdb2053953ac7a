package com.android.tools.asfp.querysync

import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

/**
 * Result of workspace setup operation containing statistics about the setup process.
 *
 * @property configuredFilesCount Number of source files successfully configured
 * @property irregularFilesCount Number of files that weren't regular files
 * @property noVirtualFileCount Number of paths without corresponding VirtualFile
 * @property unsupportedFileCount Number of files not supported by the project
 * @property skippedConfigsCount Number of module configurations that had no sources
 * @property touchedConfigurations Map of configuration IDs to modifiable configuration models
 */
data class CcWorkspaceSetupResult(
  val configuredFilesCount: Int,
  val irregularFilesCount: Int,
  val noVirtualFileCount: Int,
  val unsupportedFileCount: Int,
  val skippedConfigsCount: Int,
  val touchedConfigurations: Map<String, OCResolveConfiguration.ModifiableModel>,
)
