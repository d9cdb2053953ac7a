// Part of the IntelliJ Platform stand-in: com.intellij.workspaceModel.ide's VirtualFileUrl helpers.
@file:JvmName("VirtualFileUrls")
package com.intellij.workspaceModel.ide

import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import java.nio.file.Path

/** The local path the URL names. */
fun VirtualFileUrl.toPath(): Path = Path.of(presentableUrl)
