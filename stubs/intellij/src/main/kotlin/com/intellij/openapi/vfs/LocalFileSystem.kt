// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.LocalFileSystem.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.local.CoreLocalVirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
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

  /** Refreshes [files] ([refresh]), then calls [postRunnable] (at once). */
  fun refreshNioFiles(files: Iterable<Path>, async: Boolean, recursive: Boolean, postRunnable: Runnable?) {
    refresh(files.toList())
    postRunnable?.run()
  }

  /** What this VFS last saw of the files of the open projects: each one's time stamp and size. */
  private val seen = HashMap<Path, Pair<java.nio.file.attribute.FileTime, Long>>()
  private val seenProjects = HashSet<Path>()

  /** As the platform's refresh of [paths] (and the files below them): this host reads the disk each time, so the unedited
   *  documents take their files' new text, and the VFS listeners hear of each file of an open project under [paths] made,
   *  changed or deleted on disk since this VFS last saw it (a project's files are first seen silently). */
  internal fun refresh(paths: Collection<Path>) {
    com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().reloadUnmodified(paths)
    val roots = paths.map { it.toAbsolutePath().normalize() }
    val bases = com.intellij.openapi.project.ProjectManager.getInstanceIfCreated()?.openProjects.orEmpty().mapNotNull { it.basePath?.let(Path::of) }
    val events = synchronized(this) {
      bases.flatMap { base ->
        val first = seenProjects.add(base)
        (if (first) listOf(base) else roots.mapNotNull { if (it.startsWith(base)) it else base.takeIf { b -> b.startsWith(it) } }).flatMap { root ->
          val now = if (!Files.exists(root)) emptyMap() else runCatching {
            Files.walk(root).use { files -> files.filter(Files::isRegularFile).toList() }.associateWith(::stamp)
          }.getOrNull() ?: return@flatMap emptyList()
          val gone = seen.keys.filter { it.startsWith(root) && it !in now }
          gone.forEach(seen::remove)
          now.mapNotNull { (file, stamp) ->
            val old = seen.put(file, stamp)
            when {
              first || old == stamp -> null
              old == null -> VFileCreateEvent(this, CoreLocalVirtualFile(file.parent), file.fileName.toString(), false)
              else -> VFileContentChangeEvent(this, CoreLocalVirtualFile(file), old.first.toMillis(), stamp.first.toMillis())
            }
          } + gone.map { VFileDeleteEvent(this, CoreLocalVirtualFile(it)) }
        }
      }
    }
    publish(events)
  }

  /** Tells the application's VFS listeners (the project buses' too) of [events], their files' state now seen. */
  internal fun publish(events: List<VFileEvent>) {
    if (events.isEmpty()) return
    synchronized(this) { events.forEach { event -> runCatching { event.file!!.toNioPath().let { seen[it] = stamp(it) } } } }
    val bus = com.intellij.openapi.application.ApplicationManager.getApplication()?.messageBus ?: return
    bus.syncPublisher(VirtualFileManager.VFS_CHANGES).run { before(events); after(events) }
    bus.syncPublisher(VirtualFileManager.VFS_CHANGES_BG).after(events)
  }

  private fun stamp(file: Path) = Files.getLastModifiedTime(file) to Files.size(file)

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
