// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VirtualFileManager: files by URL or path, and the
// topic of file changes.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.util.messages.Topic
import java.net.URI
import java.nio.file.Path

class VirtualFileManager private constructor() {
  /** A file:// URL's file, when it exists. */
  fun findFileByUrl(url: String): VirtualFile? =
    if (url.startsWith("file:")) runCatching { LocalFileSystem.getInstance().findFileByNioFile(Path.of(URI(url.replace(" ", "%20")))) }.getOrNull()
    else null

  fun findFileByNioPath(path: Path): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)

  fun refreshAndFindFileByNioPath(path: Path): VirtualFile? = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)

  companion object {
    @JvmField
    val VFS_CHANGES: Topic<BulkFileListener> = Topic("VFS changes", BulkFileListener::class.java)

    @JvmField
    val VFS_CHANGES_BG: Topic<com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable> =
      Topic("VFS changes (background)", com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable::class.java)

    private val instance = VirtualFileManager()

    @JvmStatic
    fun getInstance(): VirtualFileManager = instance
  }
}
