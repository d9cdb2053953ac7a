package com.android.altlang.compdb

import com.android.utils.StringHelper
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager

import java.io.File
import java.io.Reader
import java.nio.file.InvalidPathException
import java.nio.file.Paths
import java.util.concurrent.CancellationException

object CompDbReader {
  /**
   * Stream-parse entries from [readerInput] via [JsonReader], emitting each into [consume] as soon
   * as it has been parsed and pooled. Entries without a usable source or command are skipped, and a
   * JSON parse error is logged and stops reading. A failure thrown by [consume] itself is never
   * swallowed; it propagates to the caller.
   *
   * @param readerInput the JSON character source.
   * @param globalWorkingDir the working directory used for entries without their own `directory`.
   * @param consume invoked once (in source order) per parsed entry.
   */
  fun forEachEntry(readerInput: Reader, globalWorkingDir: String, consume: (CompDbEntry) -> Unit) {
    // Share recurring strings and directories across entries.
    val pool = ParsePool()
    // Set while an entry is handed to the consumer so that its unchecked errors surface to the
    // caller instead of being swallowed.
    var consuming = false
    try {
      JsonReader(readerInput).use { reader ->
        reader.beginArray()
        while (reader.hasNext()) {
          ProgressManager.checkCanceled()
          // readEntry consumes the whole object even when it returns null, so the reader stays
          // aligned on the next array element.
          val entry = readEntry(reader, globalWorkingDir, pool) ?: continue
          // Reset only on a normal return, so an exception from consume leaves this set for the
          // catch below.
          consuming = true
          consume(entry)
          consuming = false
        }
        reader.endArray()
      }
    } catch (e: CancellationException) {
      // Rethrown so that cancellation is never logged as a parse error.
      throw e
    } catch (e: Exception) {
      // A parse error stops reading but keeps everything already consumed.
      if (consuming) throw e
      Logger.getInstance(CompDbReader::class.java).warn("Error parsing compile_commands.json", e)
    }
  }

  /**
   * De-duplication pools shared across entries: [strings] interns argument tokens, [directories]
   * holds one [File] per distinct directory string.
   */
  private class ParsePool {
    val strings = HashMap<String, String>()
    val directories = HashMap<String, File>()
  }

  /** Returns the canonical instance of [value] from the pool. */
  private fun shared(map: HashMap<String, String>, value: String): String {
    // The first-seen instance is kept, so equal tokens across entries share one String.
    return map.getOrPut(value) { value }
  }

  /** Consumes one string value under JSON `null` semantics. */
  private fun nextStringOrNull(reader: JsonReader): String? {
    return if (reader.peek() == JsonToken.NULL) {
      reader.nextNull()
      null
    } else {
      reader.nextString()
    }
  }

  /**
   * Parses an entry object starting at `{` and pools its recurring fields into [pool].
   *
   * Unknown keys are skipped. `command` is a fallback tokenized via [tokenizeCommand] when
   * `arguments` is absent. Any JSON `null` degrades as if the field were missing. Returns null for
   * entries without a source, without either command form, or with no arguments.
   */
  private fun readEntry(
    reader: JsonReader,
    globalWorkingDir: String,
    pool: ParsePool,
  ): CompDbEntry? {
    var sourceFile: String? = null
    var directory: String? = null
    var jsonCommand: String? = null
    var jsonArguments: List<String>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // If a key repeats, the last occurrence wins.
      when (reader.nextName()) {
        "file" -> sourceFile = nextStringOrNull(reader)
        "directory" -> directory = nextStringOrNull(reader)
        "command" -> jsonCommand = nextStringOrNull(reader)
        "arguments" -> jsonArguments = readArguments(reader, pool.strings)
        else -> reader.skipValue()
      }
    }
    reader.endObject()

    val rawSource = sourceFile ?: return null
    // `arguments` takes precedence over `command`. An empty `arguments` array does not fall back
    // to `command`; it is dropped below.
    val argumentsList = jsonArguments
        ?: jsonCommand?.let { cmd -> tokenizeCommand(cmd).map { shared(pool.strings, it) } }
        ?: return null
    if (argumentsList.isEmpty()) return null

    // A missing or JSON-null directory both fall back to globalWorkingDir.
    val effectiveDirectory = directory ?: globalWorkingDir

    // Resolve the source file against the working directory.
    // Normalize paths to handle ".." and "."
    val sourceFileFile: File
    try {
      sourceFileFile = resolve(rawSource, effectiveDirectory)
    } catch (e: InvalidPathException) {
      // An unusable path drops only this entry, not the rest of the stream.
      return null
    }
    // One pooled anchor per distinct directory string.
    val directoryFile = pool.directories.getOrPut(effectiveDirectory) { File(effectiveDirectory) }

    return CompDbEntry(
      sourceFile = sourceFileFile,
      rawSourceFile = rawSource,
      directory = directoryFile,
      arguments = argumentsList,
    )
  }

  /**
   * Reads the `arguments` array: tokens are canonicalized through [pool] on the fly, and `null`
   * tokens are dropped. A JSON `null` array yields null.
   */
  private fun readArguments(reader: JsonReader, pool: HashMap<String, String>): List<String>? {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull()
      return null
    }
    val collected = ArrayList<String>()
    reader.beginArray()
    while (reader.hasNext()) nextStringOrNull(reader)?.let { collected.add(shared(pool, it)) }
    reader.endArray()
    return collected
  }

  private fun resolve(path: String, workingDir: String): File {
    // Example: `src/../a.c` in `/w` becomes `/w/a.c`. A relative workingDir is itself resolved
    // against the process working directory.
    val abs = if (File(path).isAbsolute) path else File(workingDir, path).absolutePath
    return File(Paths.get(abs).normalize().toString())
  }

  /** Tokenize a `command` string into argv via [StringHelper.tokenizeCommandLineToRaw]. */
  fun tokenizeCommand(command: String): List<String> {
    return StringHelper.tokenizeCommandLineToRaw(command)
  }
}
