package com.android.tools.profiler.tasks.system

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes a bundled trace archive containing a single system trace entry plus zero or more
 * sequentially-numbered AndroidX trace entries.
 *
 * **Entry naming convention:**
 * - The system trace entry is always `system.perfetto`.
 * - AndroidX trace entries are numbered from 1 upward: `androidx-tracing-1.perfetto`,
 *   `androidx-tracing-2.perfetto`, etc.
 *
 */
internal object TraceArchive {

  const val SYSTEM_TRACE_ENTRY = "system.perfetto"

  /** Returns the entry filename for the `index`-th AndroidX trace (1-based). */
  fun androidxTraceEntry(index: Int): String = "androidx-tracing-$index.perfetto"

  /**
   * Writes [systemTrace] and each file in [androidxTraces] into a zip archive at [output].
   *
   * The system trace is stored as [SYSTEM_TRACE_ENTRY]; the *i*-th AndroidX trace is stored as
   * [androidxTraceEntry]`(i + 1)`.
   */
  fun write(systemTrace: File, androidxTraces: List<File>, output: File) {
    // Closing the zip writes its central directory and closes the buffered file stream. An empty
    // androidxTraces list still yields a one-entry archive.
    ZipOutputStream(FileOutputStream(output).buffered()).use { zip ->
      writeEntry(zip, systemTrace, SYSTEM_TRACE_ENTRY)
      androidxTraces.forEachIndexed { index, file ->
        writeEntry(zip, file, androidxTraceEntry(index + 1))
      }
    }
  }

  private fun writeEntry(zip: ZipOutputStream, file: File, entryName: String) {
    // The copy sits between putNextEntry and closeEntry so its bytes land in this entry. Entry
    // names here never repeat.
    zip.putNextEntry(ZipEntry(entryName))
    // Only the input file is closed; the zip stays open.
    file.inputStream().use { it.copyTo(zip) }
    zip.closeEntry()
  }
}
