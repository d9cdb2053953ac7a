/*
 * Mutable builder for an AndroidWorkspaceRootEntity: callers set its URLs, string lists and entity
 * source, either when creating the entity or inside a modification lambda.
 */
package com.android.tools.asfp.soong.project

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

@GeneratedCodeApiVersion(version = 3)
interface AndroidWorkspaceRootEntityBuilder : WorkspaceEntity.Builder<AndroidWorkspaceRootEntity> {
  override var entitySource: EntitySource
  /**
   * buildTop and outDir are URLs, while the four list properties below hold plain strings.
   */
  var buildTop: VirtualFileUrl
  var outDir: VirtualFileUrl
  var contentRoots: MutableList<String>
  var soongModuleDirs: MutableList<String>
  var excludeDirs: MutableList<String>
  var keptFiles: MutableList<String>
}
