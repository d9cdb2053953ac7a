/*
 * A mutable builder for the open-file entity. The entity type's factory fills it in, and so do
 * storage modifications.
 */
package com.android.tools.asfp.soong.project

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

@GeneratedCodeApiVersion(3)
interface AndroidOpenFileEntityBuilder :
  WorkspaceEntity.Builder<AndroidOpenFileEntity> {
  override var entitySource: EntitySource
  var file: VirtualFileUrl
}
