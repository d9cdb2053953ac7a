/*
 * Answers whether a module's library dependencies include a framework jar that already holds the
 * compiled internal R class, and signals when that answer may have changed. hasBuiltInternalR
 * walks a module's transitive library roots, keeps only jars whose names match, and probes each
 * one through a per-root cache checked against the backing file's stamps. A message-bus listener
 * reacts to finished Soong jobs. Request and standalone builds refresh the candidate jars in the
 * VFS, clear the cache and bump the modification count, sync jobs only clear the cache, and other
 * job kinds are ignored.
 */
package com.android.tools.asfp.projectSystem

import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.OrderEnumerator
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * One instance per project; as a SimpleModificationTracker, cached values that depend on it are
 * invalidated after each build, and as a Disposable it owns the message-bus connection.
 */
@Service(Service.Level.PROJECT)
class AsfpInternalRBuildTracker(private val project: Project) : SimpleModificationTracker(), Disposable {
  companion object {
    private const val INTERNAL_R_CLASS_PATH = "com/android/internal/R.class"

    fun getInstance(project: Project): AsfpInternalRBuildTracker = project.service()

    // Maps a jar:// root URL to the local path of a framework jar that may hold the internal R class.
    private fun candidateInternalRJarPath(url: String): Path? {
      if (!url.startsWith("jar://")) return null
      val rawPath = url.removePrefix("jar://").substringBefore("!/")
      if (rawPath.isEmpty()) return null
      val fileName = rawPath.substringAfterLast('/')
      val isFrameworkJar = fileName.contains("framework", ignoreCase = true) &&
        fileName.endsWith(".jar", ignoreCase = true)
      // A file named R.jar counts only when its full path mentions framework; an R.jar elsewhere
      // returns null.
      val isFrameworkResRJar = fileName.equals("R.jar", ignoreCase = true) &&
        rawPath.contains("framework", ignoreCase = true)
      if (!isFrameworkJar && !isFrameworkResRJar) return null
      return Path.of(rawPath)
    }
  }

  /**
   * Per jar root, the backing file's stamps at probe time plus the probe result; cleared on
   * builds, syncs and dispose.
   */
  private val probeCache = ConcurrentHashMap<VirtualFile, ProbeStamp>()

  init {
    if (!project.isDisposed) {
      // connect(this) ends the subscription when this service is disposed; the guard avoids
      // subscribing for an already disposed project.
      project.messageBus.connect(this).subscribe(
        SoongJobScheduler.TOPIC,
        object : SoongJobScheduler.SoongJobListener {
          override fun jobFinished(job: SoongJobScheduler.SoongJob, success: Boolean) {
            onSoongJobFinished(job)
          }
        },
      )
    }
  }

  /**
   * Returns true at the first matching root that holds the class; roots with non-matching names
   * are never probed.
   */
  internal fun hasBuiltInternalR(module: Module): Boolean {
    if (module.isDisposed) return false
    // Walk the full transitive dependency closure.
    OrderEnumerator.orderEntries(module)
      .recursively()
      .librariesOnly()
      .classes()
      .roots
      .forEach { root ->
        if (candidateInternalRJarPath(root.url) != null && probeRoot(root)) {
          return true
        }
      }
    return false
  }

  private fun probeRoot(root: VirtualFile): Boolean {
    if (!root.isValid) return false

    // For a jar root this is the underlying .jar file, whose stamps change when the jar is
    // rewritten; other roots stand for themselves.
    val tracked = JarFileSystem.getInstance().getLocalByEntry(root) ?: root
    if (!tracked.isValid) return false
    val modStamp = tracked.modificationStamp
    val timeStamp = tracked.timeStamp
    val length = tracked.length

    // A hit needs the modification stamp, timestamp and length all unchanged; any mismatch
    // re-probes and overwrites the entry.
    probeCache[root]?.let { cached ->
      if (
        cached.localModStamp == modStamp &&
          cached.localTimeStamp == timeStamp &&
          cached.localLength == length
      ) {
        return cached.hasInternalR
      }
    }

    // Looks inside the jar's VFS tree, so the answer reflects what the VFS last loaded for that
    // jar.
    val hasInternalR = root.findFileByRelativePath(INTERNAL_R_CLASS_PATH) != null
    probeCache[root] = ProbeStamp(modStamp, timeStamp, length, hasInternalR)
    return hasInternalR
  }

  private fun onSoongJobFinished(job: SoongJobScheduler.SoongJob) {
    if (project.isDisposed) return

    if (job.kind == SoongJobScheduler.Kind.REQUEST || job.kind == SoongJobScheduler.Kind.STANDALONE_BUILD) {
      // URLs are gathered under a read lock; an empty list for a disposed project skips the
      // refresh below.
      val candidatePaths = ReadAction.compute<List<Path>, RuntimeException> {
        if (project.isDisposed) return@compute emptyList()

        // Collect library JARs from the project level (project-wide libraries) plus each
        // module's dependency closure.
        val seenLibs = HashSet<Library>()
        val urls = HashSet<String>()
        // seenLibs skips libraries shared by several modules and urls removes duplicate roots, so
        // each candidate path is refreshed once.
        fun collectLib(lib: Library) {
          if (seenLibs.add(lib)) urls.addAll(lib.getUrls(OrderRootType.CLASSES))
        }

        LibraryTablesRegistrar.getInstance().getLibraryTable(project).libraries.forEach { collectLib(it) }
        ModuleManager.getInstance(project).modules.forEach { m ->
          if (m.isDisposed) return@forEach
          ModuleRootManager.getInstance(m)
            .orderEntries()
            .librariesOnly()
            .forEachLibrary { lib -> collectLib(lib); true }
        }
        urls.mapNotNull(::candidateInternalRJarPath)
      }
      // The synchronous refresh is skipped when read access is already held; the cache clear and
      // count bump below still happen.
      if (candidatePaths.isNotEmpty() && !ApplicationManager.getApplication().isReadAccessAllowed) {
        val lfs = LocalFileSystem.getInstance()
        val jarFs = JarFileSystem.getInstance()
        val vfsToRefresh = candidatePaths.mapNotNull { path ->
          if (Files.isRegularFile(path)) lfs.refreshAndFindFileByNioFile(path) else lfs.findFileByNioFile(path)
        }
        if (vfsToRefresh.isNotEmpty()) {
          // Jar roots are taken before and after the local refresh so both roots tied to the old
          // file and roots for the refreshed file get reloaded.
          val jarRootsBefore = vfsToRefresh.mapNotNull { jarFs.getJarRootForLocalFile(it) }
          VfsUtil.markDirtyAndRefresh(false, false, false, *vfsToRefresh.toTypedArray())
          val jarRootsAfter = vfsToRefresh.filter { it.isValid }.mapNotNull { jarFs.getJarRootForLocalFile(it) }
          val jarRoots = (jarRootsBefore + jarRootsAfter).distinct()
          if (jarRoots.isNotEmpty()) {
            // Unlike the first refresh, this one is recursive and reloads children, so entries
            // inside the jar are re-read.
            VfsUtil.markDirtyAndRefresh(false, true, true, *jarRoots.toTypedArray())
          }
        }
      }
    } else {
      // Sync jobs drop cached probes without bumping the count, so dependents are not forced to
      // recompute.
      if (job.kind == SoongJobScheduler.Kind.SYNC) {
        probeCache.clear()
      }
      return
    }

    probeCache.clear()
    // Bump the modification count after the cache is cleared, so consumers keying on this
    // tracker recompute against a fresh model.
    incModificationCount()
  }

  override fun dispose() {
    probeCache.clear()
  }

  private data class ProbeStamp(
    val localModStamp: Long,
    val localTimeStamp: Long,
    val localLength: Long,
    val hasInternalR: Boolean,
  )
}
