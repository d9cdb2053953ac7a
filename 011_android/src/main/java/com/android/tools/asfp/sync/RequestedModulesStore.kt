package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.writeAtomically
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.text.Charsets

/**
 * Persists a set of requested module names in [file], with an in-memory cache.
 */
class RequestedModulesStore(private val file: Path) {
  private val lock = Any()
  private var cached: Set<String>? = null

  /**
   * Returns the stored modules, reading [file] on first use.
   */
  fun load(): Set<String> =
    synchronized(lock) {
      cached
        ?: run {
            val loaded = try {
              if (file.exists()) {
                // Blank lines are dropped, and the names come back sorted and without duplicates.
                Files.readAllLines(file, Charsets.UTF_8).filterTo(sortedSetOf()) { it.isNotBlank() }
              } else {
                emptySet()
              }
            } catch (ex: Exception) {
              // A failed read is cached as empty and is not retried until the next save.
              LOG.warn("Failed to read the requested modules from $file", ex)
              emptySet()
            }
            cached = loaded
            loaded
          }
    }

  /** Adds [modules] and returns the updated set. */
  fun add(modules: Collection<String>): Set<String> = synchronized(lock) {
    // JVM monitors are reentrant, so calling load() while holding the lock is fine.
    val current = load()
    // For example, {a, b} + [b, c] gives {a, b, c}. Its size changes from 2 to 3, so the file is
    // rewritten.
    val updated = current + modules
    // Only rewrite when something was actually added.
    if (updated.size != current.size) save(updated)
    updated
  }

  /** Clears the stored modules and the in-memory cache. */
  fun clear() = synchronized(lock) { save(emptySet()) }

  /**
   * Writes [modules] (sorted) atomically and updates the in-memory cache to match.
   */
  private fun save(modules: Set<String>) {
    val sorted = modules.toSortedSet()
    // The cache is set before writing, so if the write fails memory can differ from the file.
    cached = sorted
    try {
      file.writeAtomically { Files.write(it, sorted) }
    } catch (ex: Exception) {
      LOG.warn("Failed to save the requested modules to $file", ex)
    }
  }

  private companion object {
    val LOG =
      Logger.getInstance(RequestedModulesStore::class.java)
  }
}
