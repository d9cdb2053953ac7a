/*
 * Keeps each IDE module's last dependency build outcome in a text file with one "module result
 * millis" line per module, plus an in-memory copy. load reads the file only once and caches it.
 * record and clear replace the cache and rewrite the whole file through save. One lock guards the
 * cache, and record holds it from load through save, so concurrent records don't drop each other's
 * entries.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.writeAtomically
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path

/**
 * The [DependencyOutcome] of the last build attempt per IDE module, persisted to [file].
 */
class DependencyOutcomeStore(private val file: Path) {

  private val lock = Any()
  private var cached: Map<String, DependencyOutcome>? = null

  fun get(ideModule: String): DependencyOutcome? = load()[ideModule]

  fun all(): Map<String, DependencyOutcome> = load()

  fun record(ideModules: Collection<String>, outcome: DependencyOutcome) {
    synchronized(lock) {
      val map = load()
      // On the right side of +, the new outcome overwrites any earlier entry for the same module.
      save(map + ideModules.associateWith { outcome })
    }
  }

  fun clear() {
    synchronized(lock) { save(emptyMap()) }
  }

  private fun load(): Map<String, DependencyOutcome> =
    synchronized(lock) {
      // After the first load, later changes made to the file by others are not seen by this
      // instance.
      cached?.let {
        return@synchronized it
      }
      val loaded =
        try {
          if (!Files.exists(file)) {
            return@synchronized emptyMap<String, DependencyOutcome>().also { cached = it }
          }
          Files.readAllLines(file, Charsets.UTF_8)
            .mapNotNull { line ->
              // Each line is "<module> <result> <timeMillis>".
              val parts = line.split(' ')
              // A module name containing a space splits into more than three parts, so that line
              // is skipped.
              if (parts.size != 3) return@mapNotNull null
              val (module, resultName, millis) = parts
              val result = DependencyOutcome.Result.entries.find { it.name == resultName }
                ?: return@mapNotNull null
              val time = millis.toLongOrNull() ?: return@mapNotNull null
              module to DependencyOutcome(result, time)
            }
            .toMap()
        } catch (ex: Exception) {
          LOG.warn("Failed to read dependency build outcomes from $file", ex)
          // This empty map is cached too, so a failed read is not retried.
          emptyMap()
        }
      cached = loaded
      return@synchronized loaded
    }

  private fun save(outcomes: Map<String, DependencyOutcome>) {
    // The cache is set before writing, so reads return the new map even if the write fails.
    cached = outcomes
    try {
      writeAtomically(file) { path ->
        Files.write(
          path,
          outcomes.toSortedMap().map { (module, outcome) ->
            "$module ${outcome.result} ${outcome.timeMillis}"
          },
        )
      }
    } catch (ex: Exception) {
      LOG.warn("Failed to save dependency build outcomes to $file", ex)
    }
  }

  private companion object {
    val LOG = Logger.getInstance(DependencyOutcomeStore::class.java)
  }
}
