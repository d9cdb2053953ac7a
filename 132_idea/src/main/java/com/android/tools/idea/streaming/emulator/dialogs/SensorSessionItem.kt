package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulator.control.SensorSession
import com.android.tools.idea.streaming.emulator.EmulatorController
import java.nio.file.Path
import kotlin.time.Duration

/**
 * A loaded sensor session file: its metadata, its records in time order (kept in memory or in a temporary file by
 * [records]) and its event counts per stretch of time. Closing it frees the records.
 */
class SensorSessionItem internal constructor(
  file: Path,
  sessionMetadata: SensorSession.SessionMetadata,
  private val records: SensorSessionAccumulator.SensorRecordStore,
  val timeline: List<TimelineEntry>,
) : AutoCloseable {
  val path: Path = file.toAbsolutePath()

  val metadata: SensorSession.SessionMetadata = sessionMetadata

  val fileName: String
    get() = path.fileName?.toString() ?: path.toString()

  /** The recording app's version, "major.minor.patch", or empty when the file gives none. */
  val appVersion: String
    get() = if (metadata.hasVersion()) metadata.version.run { "$major.$minor.$patch" } else ""

  val totalEvents: Long
    get() = records.totalEvents

  val duration: Duration
    get() = records.duration

  val hasNoEvents: Boolean
    get() = records.isEmpty

  /** The recorded sensors by name and the recorded car properties by their labels in [dictionary], sorted. */
  internal fun getAvailableSensors(dictionary: VhalPropertyDictionary): List<String> =
    (metadata.subscribedSensorsMap.values.map { it.name } + metadata.carPropertyConfigsMap.keys.map(dictionary::getPropertyLabel))
      .filter { it.isNotBlank() }.distinct().sorted()

  /** One record holding the latest values of every record up to [targetOffset], or null when there is none. */
  fun aggregateRecordsUpTo(targetOffset: Duration): SensorSession.SensorRecord? = records.aggregateRecordsUpTo(targetOffset)

  /** The state to show at [targetOffset] after a seek. */
  fun aggregateSeekRecord(targetOffset: Duration): SensorSession.SensorRecord? = aggregateRecordsUpTo(targetOffset)

  /** The state to start playing from at [startOffset]. */
  fun aggregatePlaybackRecord(startOffset: Duration): SensorSession.SensorRecord? = aggregateRecordsUpTo(startOffset)

  /** Hands the records after [startOffset] to [action], in order, until it answers [PlaybackRecordStatus.STOP]. */
  suspend fun forEachPlaybackRecord(startOffset: Duration, action: suspend (SensorSession.SensorRecord) -> PlaybackRecordStatus) {
    try {
      records.forEachPlaybackRecord(startOffset) { record ->
        if (action(record) == PlaybackRecordStatus.STOP) throw StopPlayback()
      }
    }
    catch (_: StopPlayback) {
    }
  }

  override fun close() = records.close()

  private class StopPlayback : RuntimeException(null, null, false, false)
}

/** The number of events recorded in a stretch of time, such as "0:05-0:06". */
data class TimelineEntry(val timeRange: String, val eventCount: Int)

/** Whether playback reads on after a record. */
enum class PlaybackRecordStatus { CONTINUE, STOP }

/** A sensor session file that holds no sensor events. */
internal class EmptySensorSessionException(file: Path) : java.io.IOException("No sensor events in $file")

/**
 * Loads the sensor session [file], keeping up to 64 MB of records in memory and spilling the rest to temporary files;
 * [checkCancelled] is called as the file is read. A file without events throws [EmptySensorSessionException].
 */
internal fun loadSensorSession(file: Path, checkCancelled: () -> Unit = {}): SensorSessionItem {
  val session = SensorSessionBinaryProtoLoader.loadBinarySensorSession(
    file, maxInMemoryBytes = 64 shl 20, checkpointIntervalBytes = 1 shl 20, maxMergeFanIn = 16, checkCancelled = checkCancelled)
  if (session.hasNoEvents) {
    session.close()
    throw EmptySensorSessionException(file)
  }
  return session
}

/** The names of the emulator's vehicle properties, from the VHAL metadata files of its system image, if any. */
internal fun loadVhalDictionary(emulator: EmulatorController): VhalPropertyDictionary =
  VhalPropertyDictionary.loadFromDirectories(listOfNotNull(emulator.emulatorConfig.systemImage))
