// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.ExcludeFolder: a folder left out of a content entry.
package com.intellij.openapi.roots

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

class ExcludeFolder(val url: String) {
  val file: VirtualFile?
    get() = VirtualFileManager.getInstance().findFileByUrl(url)
}
