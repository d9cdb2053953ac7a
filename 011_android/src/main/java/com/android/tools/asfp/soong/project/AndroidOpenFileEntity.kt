/*
 * A workspace model entity that records a single file URL for the contributor to register.
 */
package com.android.tools.asfp.soong.project

import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

interface AndroidOpenFileEntity : WorkspaceEntity {

  val file: VirtualFileUrl

}
