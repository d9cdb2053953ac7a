/*
 * Checks how TraceArchive lays out a system trace and extra traces in one zip, and how
 * RecordingMetadata round-trips through JSON.
 */
package com.android.tools.profiler

import com.android.tools.profiler.core.metadata.RecordingMetadata
import com.android.tools.profiler.tasks.system.TraceArchive
import java.io.File
import java.util.zip.ZipFile
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TraceArchiveTest {
  @TempDir lateinit var tmp: File

  @Test
  fun `the archive holds the system trace and numbered androidx traces`() {
    val files = listOf("system", "a", "b").map { tmp.resolve(it).apply { writeText(it) } }
    val archive = tmp.resolve("trace.zip")
    // The first file becomes system.perfetto. The rest become androidx-tracing-N.perfetto,
    // numbered from 1 in list order. Each file holds its own name, so entry contents show which
    // file went where.
    TraceArchive.write(files[0], files.drop(1), archive)
    ZipFile(archive).use { zip ->
      val entries = zip.entries().toList().associate { it.name to zip.getInputStream(it).reader().readText() }
      assertEquals(mapOf("system.perfetto" to "system", "androidx-tracing-1.perfetto" to "a", "androidx-tracing-2.perfetto" to "b"), entries)
    }
  }

  @Test
  fun `metadata JSON keeps every key and reads back files with missing or extra keys`() {
    val metadata = RecordingMetadata(RecordingMetadata.RecordingType.SYSTEM, "127.0.0.1:6520")
    val json = RecordingMetadata.toJsonString(metadata)
    assertEquals(metadata, RecordingMetadata.parse(json))
    assertEquals(true, json.contains("\"driverVersion\": \"\""))
    // Parsing ignores the unknown "extra" key and fills the missing keys with the constructor's
    // defaults.
    assertEquals(RecordingMetadata(deviceId = "d"), RecordingMetadata.parse("""{"deviceId": "d", "extra": 1}"""))
  }
}
