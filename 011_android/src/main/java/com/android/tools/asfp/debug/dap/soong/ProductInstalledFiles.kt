package com.android.tools.asfp.debug.dap.soong

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.intellij.openapi.diagnostic.Logger
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.name

/**
 * The installed-files list from `installed-files*.json` in the selected product-out.
 */
object ProductInstalledFiles {

  private class Snapshot(val stamps: List<Pair<Path, Long>>, val names: Set<String>)

  // Re-read and merge when the set of list files or their modification times change
  private val cache = ConcurrentHashMap<Path, Snapshot>()

  /**
   * All recorded target file names, or `null` when the list cannot be read.
   */
  fun of(productOut: Path): Set<String>? {
    /**
     * Sorting fixes the file order, so an unchanged directory yields an equal stamp list and the
     * merged names keep a stable order.
     */
    val files = try {
      Files.list(productOut).use { stream ->
        stream
          .filter { isInstalledFilesJson(it.name) }
          .sorted()
          .toList()
      }
    } catch (e: IOException) {
      return null
    }
    /**
     * No list files means no list at all, not an empty one.
     */
    if (files.isEmpty()) return null
    val stamps = files.map { it to lastModified(it) }
    val cached = cache[productOut]
    if (cached != null && cached.stamps == stamps) return cached.names
    /**
     * LinkedHashSet keeps the first-seen order and drops names repeated across files.
     */
    val names = LinkedHashSet<String>()
    for (file in files) {
      // Any unreadable entry invalidates the whole list.
      names.addAll(readNames(file) ?: return null)
    }
    /**
     * Failed reads return before this point, so they are never cached and the next call retries.
     */
    cache[productOut] = Snapshot(stamps, names)
    return names
  }

  fun isInstalledFilesJson(name: String): Boolean {
    return name.startsWith("installed-files") && name.endsWith(".json")
  }

  /**
   * Reads the `"Name"` of every entry from one list file; `null` means the
   * file could not be read.
   */
  fun readNames(path: Path): List<String>? {
    return try {
      Files.newBufferedReader(path).use { reader ->
        val names = mutableListOf<String>()
        val json = JsonReader(reader)
        json.beginArray()
        while (json.hasNext()) {
          json.beginObject()
          while (json.hasNext()) {
            // A Name that is not a string is skipped rather than treated as an error.
            if (json.nextName() == "Name" && json.peek() == JsonToken.STRING) {
              names.add(json.nextString())
            } else {
              json.skipValue()
            }
          }
          json.endObject()
        }
        json.endArray()
        names
      }
    } catch (e: Exception) {
      // Malformed JSON, a missing file or any other reader error all end here.
      Logger.getInstance(ProductInstalledFiles::class.java)
        .warn("Cannot read the installed files list $path", e)
      null
    }
  }

  // Modification time in milliseconds, or -1 when it cannot be read
  private fun lastModified(path: Path): Long {
    return try {
      Files.getLastModifiedTime(path).toMillis()
    } catch (e: IOException) {
      -1
    }
  }
}
