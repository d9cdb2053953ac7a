// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.LocalFileSystem.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.local.CoreLocalVirtualFile
import java.nio.file.Files
import java.nio.file.Path

/** The disk's files, found by path. */
open class LocalFileSystem : VirtualFileSystem() {
  override fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))

  /** As [findFileByNioFile], refreshed first ([VirtualFile.refresh]). */
  fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFileByNioFile(file)?.also { it.refresh(false, true) }

  open fun findFileByNioFile(file: Path): VirtualFile? =
    file.takeIf { Files.exists(it) }?.let { CoreLocalVirtualFile(it.toAbsolutePath().normalize()) }

  override fun refreshAndFindFileByPath(path: String): VirtualFile? = refreshAndFindFileByNioFile(Path.of(path))

  fun findFileByIoFile(file: java.io.File): VirtualFile? = findFileByNioFile(file.toPath())

  /** Refreshes [files] ([VirtualFile.refresh]: this host reads the disk each time, so only documents are reloaded), then
   *  calls [postRunnable] (at once). */
  fun refreshNioFiles(files: Iterable<Path>, async: Boolean, recursive: Boolean, postRunnable: Runnable?) {
    com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().reloadUnmodified(files.toList())
    postRunnable?.run()
  }

  /** Asks for changes under [rootPath] to be reported (this host reports the changes it makes itself). */
  fun addRootToWatch(rootPath: String, watchRecursively: Boolean): WatchRequest? =
    object : WatchRequest {
      override val rootPath = rootPath
      override val isToWatchRecursively = watchRecursively
    }

  fun removeWatchedRoot(watchRequest: WatchRequest) {}

  /** Drops [requests] and asks for [recursiveRoots] and (each folder alone) [flatRoots] to be watched instead. */
  fun replaceWatchedRoots(requests: Collection<WatchRequest>, recursiveRoots: Collection<String>?, flatRoots: Collection<String>?): Set<WatchRequest> {
    removeWatchedRoots(requests)
    return (recursiveRoots.orEmpty().mapNotNull { addRootToWatch(it, true) } + flatRoots.orEmpty().mapNotNull { addRootToWatch(it, false) }).toSet()
  }

  fun removeWatchedRoots(requests: Collection<WatchRequest>) = requests.forEach(::removeWatchedRoot)

  interface WatchRequest {
    val rootPath: String
    val isToWatchRecursively: Boolean
  }

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic
    fun getInstance(): LocalFileSystem = instance
  }
}
