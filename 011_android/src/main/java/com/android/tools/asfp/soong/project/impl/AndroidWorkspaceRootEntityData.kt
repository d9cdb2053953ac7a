/*
 * Holds the six stored fields of an AndroidWorkspaceRootEntity as lateinit properties, and each
 * has an is…Initialized check so callers can find fields that are still unset. createEntity wraps
 * this data, not a copy, in an AndroidWorkspaceRootEntityImpl.
 */
package com.android.tools.asfp.soong.project.impl

import com.android.tools.asfp.soong.project.AndroidWorkspaceRootEntity
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityData
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/** The stored fields of an [AndroidWorkspaceRootEntity]; each starts unset until its builder assigns it. */
class AndroidWorkspaceRootEntityData : WorkspaceEntityData<AndroidWorkspaceRootEntity>() {
  lateinit var buildTop: VirtualFileUrl
  lateinit var outDir: VirtualFileUrl
  /**
   * Unlike buildTop and outDir, these four fields hold mutable lists of plain strings rather than
   * urls.
   */
  lateinit var contentRoots: MutableList<String>
  lateinit var soongModuleDirs: MutableList<String>
  lateinit var excludeDirs: MutableList<String>
  lateinit var keptFiles: MutableList<String>

  fun isBuildTopInitialized(): Boolean = ::buildTop.isInitialized
  fun isOutDirInitialized(): Boolean = ::outDir.isInitialized
  fun isContentRootsInitialized(): Boolean = ::contentRoots.isInitialized
  fun isSoongModuleDirsInitialized(): Boolean = ::soongModuleDirs.isInitialized
  fun isExcludeDirsInitialized(): Boolean = ::excludeDirs.isInitialized
  fun isKeptFilesInitialized(): Boolean = ::keptFiles.isInitialized

  override fun createEntity(): AndroidWorkspaceRootEntity = AndroidWorkspaceRootEntityImpl(this)
}
