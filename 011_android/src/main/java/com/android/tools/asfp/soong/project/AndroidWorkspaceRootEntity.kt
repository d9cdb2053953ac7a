package com.android.tools.asfp.soong.project

import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * The paths in the lists below are relative to buildTop.
 */
interface AndroidWorkspaceRootEntity : WorkspaceEntity {

  /**
   * Android repo top
   */
  val buildTop: VirtualFileUrl

  val outDir: VirtualFileUrl

  /**
   * Relative paths to android repo root.
   */
  val contentRoots: List<String>

  /**
   * Soong module dirs.
   */
  val soongModuleDirs: List<String>

  /**
   * Relative paths to android repo root. Directories that are excluded from the workspace.
   */
  val excludeDirs: List<String>

  /**
   * Relative paths to android repo root.
   */
  val keptFiles: List<String>
}
