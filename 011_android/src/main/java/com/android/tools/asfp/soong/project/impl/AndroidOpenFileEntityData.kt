package com.android.tools.asfp.soong.project.impl

import com.android.tools.asfp.soong.project.AndroidOpenFileEntity
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityData
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/** The stored field of an [AndroidOpenFileEntity]; it starts unset until its builder assigns it. */
class AndroidOpenFileEntityData : WorkspaceEntityData<AndroidOpenFileEntity>() {
  lateinit var file: VirtualFileUrl

  fun isFileInitialized(): Boolean = ::file.isInitialized

  override fun createEntity(): AndroidOpenFileEntity = AndroidOpenFileEntityImpl(this)
}
