/*
 * Tracks which source roots were recently opened and the sources each one expands to, keeping at
 * most maxRoots of them in least-recently-opened eviction order. recordOpen updates the map under
 * lock, then writes a snapshot to persistenceFile as one tab-separated line per root (the root,
 * then its sources); load reads that format back. A generation counter stops an older snapshot
 * from being written after a newer one, and writes go through a temp file that is then moved over
 * the target.
 */
package com.android.tools.asfp.cxx

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class ActiveSourceSet(
  private val persistenceFile: Path,
  private val maxRoots: Int,
) {
  /**
   * Guards roots and generation; it is held only briefly, so readers never wait on file I/O.
   */
  private val lock = Any()
  /**
   * Serializes persist calls so that two temp-file writes and moves never interleave.
   */
  private val persistLock = Any()
  /** Access-ordered roots mapped to their sources; the least recently opened root is evicted first. */
  private val roots = LinkedHashMap<String, List<String>>(16, 0.75f, true)
  /**
   * Bumped by every recordOpen that changes the map; persist compares it against its snapshot's
   * generation.
   */
  private var generation = 0L

  fun recordOpen(root: String, tus: Collection<String>): Boolean {
    val persistSnapshot: List<String>
    val snapshotGeneration: Long
    synchronized(lock) {
      // The roots and their sources are compared before and after, so reopening a root with the
      // same sources neither persists nor reports a change.
      val before = LinkedHashMap(roots)
      // Assigning an existing key also moves it to most-recent in access order; distinct() drops
      // duplicate sources.
      roots[root] = tus.distinct()
      // Example: maxRoots 2 with roots a then b, opening c evicts a, the first key and so the
      // least recently accessed.
      while (roots.size > maxRoots) {
        roots.remove(roots.keys.first())
      }
      if (roots == before) {
        return false
      }
      generation++
      snapshotGeneration = generation
      persistSnapshot =
        roots.map { (r, expanded) -> (listOf(r) + expanded).joinToString("\t") }
    }
    // Called outside lock so disk writes do not block other callers.
    persist(persistSnapshot, snapshotGeneration)
    return true
  }

  fun isEmpty(): Boolean = synchronized(lock) { roots.isEmpty() }

  val onDemandSources: Set<String>
    get() = synchronized(lock) { onDemandLocked() }

  val activeRoots: Map<String, List<String>>
    get() = synchronized(lock) { LinkedHashMap(roots) }

  fun load() {
    if (!Files.isRegularFile(persistenceFile)) {
      return
    }
    val lines =
      try {
        Files.readAllLines(persistenceFile, StandardCharsets.UTF_8)
      } catch (e: IOException) {
        return
      }
    synchronized(lock) {
      for (line in lines) {
        val parts = line.split('\t').map(AsfpNinjaIndex::normalizePath).filter { it.isNotEmpty() }
        if (parts.isNotEmpty()) {
          // "r\tx\ty" maps r to [x, y]; a line with just "r" maps r to [r].
          roots[parts.first()] =
            if (parts.size == 1) {
              parts
            } else {
              parts.drop(1)
            }
        }
      }
      while (roots.size > maxRoots) {
        roots.remove(roots.keys.first())
      }
    }
  }

  /**
   * Flattens all roots' sources in map order, keeping one copy of each source shared by several
   * roots.
   */
  private fun onDemandLocked(): Set<String> = roots.values.flatten().toCollection(LinkedHashSet())

  private fun persist(lines: List<String>, snapshotGeneration: Long) {
    val parent = persistenceFile.parent ?: return
    synchronized(persistLock) {
      var tempFile: Path? = null
      try {
        synchronized(lock) {
          // A newer recordOpen has its own snapshot to write, so this one is dropped.
          if (snapshotGeneration < generation) {
            return
          }
        }
        Files.createDirectories(parent)
        tempFile =
          Files.createTempFile(parent, persistenceFile.fileName.toString() + ".", ".tmp")
        Files.write(tempFile, lines, StandardCharsets.UTF_8)
        try {
          Files.move(
            tempFile,
            persistenceFile,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
          )
        } catch (_: AtomicMoveNotSupportedException) {
          Files.move(tempFile, persistenceFile, StandardCopyOption.REPLACE_EXISTING)
        }
        // Cleared after a successful move so the finally block does not delete the file that now
        // sits at persistenceFile.
        tempFile = null
      } catch (_: IOException) {
        // Persisting is best effort; write failures are ignored.
      } finally {
        tempFile?.let {
          runCatching { Files.deleteIfExists(it) }
        }
      }
    }
  }

  companion object {
    const val DEFAULT_MAX_ROOTS = 32
  }
}
