package com.android.tools.asfp.soong.project

import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import java.nio.file.Path

/** Workspace-model urls of the sync's paths. */
object WorkspaceUtils {
  /**
   * The url of [path]: the root inside the jar when [isJar], else the file itself. An [interned] url is the one the
   * project's [manager] holds for it; otherwise a url of its own, which the manager does not keep.
   */
  fun fromPath(manager: VirtualFileUrlManager, path: Path, isJar: Boolean = false, interned: Boolean = true): VirtualFileUrl {
    val url = VirtualFileUrl.of(path, isJar)
    return if (interned) manager.getOrCreateFromUrl(url.url) else url
  }
}
