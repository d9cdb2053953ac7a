/*
 * Reads sensor records in any order and turns them into a timestamp-sorted store for scrubbing and
 * playback, plus a histogram for the timeline. Records are buffered in memory until their
 * estimated heap size reaches a limit. The buffered chunk is then sorted and written to a temp
 * "run" file of length-delimited records. buildSessionItem either sorts the remaining records in
 * memory or spills them and k-way merges every run into one session file, in passes of bounded
 * fan-in. While merging it records seek checkpoints that carry the aggregated state of all earlier
 * records. The accumulator owns the run files until the merge takes them over, and close deletes
 * the ones it still holds.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulator.control.SensorSession
import com.android.tools.idea.protobuf.CodedInputStream
import com.android.tools.idea.protobuf.CodedOutputStream
import com.android.tools.idea.protobuf.InvalidProtocolBufferException
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.IOException
import java.nio.channels.SeekableByteChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Locale
import java.util.PriorityQueue
import java.util.TreeMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * Callers feed records through addRecord, fill metadataBuilder, then call buildSessionItem once
 * and close. checkCancelled is invoked periodically during spills and merges and may throw to
 * abort them.
 */
internal class SensorSessionAccumulator(
  private val maxInMemoryBytes: Int,
  private val checkpointIntervalBytes: Int,
  private val maxMergeFanIn: Int,
  private val checkCancelled: () -> Unit,
) : Closeable {
  /**
   * Filled by the caller and built only in buildSessionItem, so changes made after that call are
   * not reflected.
   */
  val metadataBuilder: SensorSession.SessionMetadata.Builder = SensorSession.SessionMetadata.newBuilder()

  /**
   * Together with totalEvents, this lets buildSessionItem reject a file that yielded neither
   * metadata nor records.
   */
  private var hasSessionMetadata = false
  private val timelineBuilder = TimelineBuilder()
  private val currentChunk = ArrayList<SensorSession.SensorRecord>()
  /**
   * Estimated heap use of currentChunk. Each record counts 128 bytes of overhead plus its
   * serialized size, so 72-byte records count 200 each and a 1,000,000-byte limit spills every
   * 5,000 records.
   */
  private var currentChunkBytes = 0L
  /**
   * Counts every record ever added, including spilled ones, because the disk store cannot count
   * them itself.
   */
  private var totalEvents = 0L
  /**
   * Each file is sorted by timestamp; its index in this list later becomes the merge tie-breaker,
   * so spill order must be preserved.
   */
  private val spilledRuns = ArrayList<Path>()

  fun markSessionMetadataPresent() {
    hasSessionMetadata = true
  }

  fun addRecord(record: SensorSession.SensorRecord) {
    totalEvents++
    timelineBuilder.add(record.timestampNs.nanoseconds)
    currentChunk += record
    currentChunkBytes += RECORD_HEAP_OVERHEAD_BYTES + record.serializedSize.toLong()
    // Spilling sorts currentChunk in place before writing it, and the list is cleared only after
    // the file is fully written.
    if (currentChunkBytes >= maxInMemoryBytes) {
      spilledRuns.add(spillChunkToTempRun(currentChunk, checkCancelled))
      currentChunk.clear()
      currentChunkBytes = 0L
    }
  }

  /**
   * Must be called at most once: it empties currentChunk and hands spilledRuns over to the merge.
   * Throws IOException when the file had no session metadata and no records.
   */
  fun buildSessionItem(file: Path): SensorSessionItem {
    if (!hasSessionMetadata && totalEvents == 0L) {
      throw IOException("Invalid sensor session file: $file")
    }

    // sortBy is stable, so records with equal timestamps keep their arrival order, which matches
    // the run-order tie-break on the disk path.
    val sensorRecords = if (spilledRuns.isEmpty()) {
      currentChunk.sortBy { it.timestampNs }
      // The copy keeps the store independent of currentChunk, which is cleared on the next line.
      val sortedRecords = ArrayList(currentChunk)
      currentChunk.clear()
      InMemoryRecordStore(sortedRecords)
    }
    else {
      // The leftover chunk becomes the last run, so on equal timestamps its records sort after
      // those spilled earlier, as arrival order requires.
      if (currentChunk.isNotEmpty()) {
        spilledRuns.add(spillChunkToTempRun(currentChunk, checkCancelled))
        currentChunk.clear()
      }
      // mergeRunsToDiskStore empties spilledRuns, so from here on the merge alone deletes those
      // files, and close no longer touches them.
      mergeRunsToDiskStore(
        initialRuns = spilledRuns,
        totalEvents = totalEvents,
        checkpointIntervalBytes = checkpointIntervalBytes.toLong(),
        maxMergeFanIn = maxMergeFanIn,
        checkCancelled = checkCancelled,
      )
    }

    return SensorSessionItem(
      file = file,
      sessionMetadata = metadataBuilder.build(),
      records = sensorRecords,
      timeline = timelineBuilder.build(),
    )
  }

  /**
   * Deletes only the run files not yet passed to a merge. A store returned by buildSessionItem is
   * not closed here and must be closed by its holder.
   */
  override fun close() {
    spilledRuns.forEach(::deleteTempFileQuietly)
    spilledRuns.clear()
    currentChunk.clear()
  }

  /**
   * Sparse per-bucket record counts keyed by bucket index, where each bucket covers
   * bucketSpanSeconds seconds.
   */
  private class TimelineBuilder {
    private var bucketCounts = TreeMap<Long, Long>()
    private var bucketSpanSeconds = 1L

    fun add(timestamp: Duration) {
      // Negative timestamps count in bucket 0, and fractions of a second are truncated.
      val timestampSeconds = timestamp.coerceAtLeast(Duration.ZERO).inWholeSeconds
      val bucket = timestampSeconds / bucketSpanSeconds
      bucketCounts[bucket] = (bucketCounts[bucket] ?: 0L) + 1L
      // With span 1 and keys 0..10000 (10001 buckets), compaction leaves keys 0..5000 at span 2.
      // The second condition stops doubling once the span would overflow.
      if (bucketCounts.size > MAX_SPARSE_TIMELINE_BUCKETS && bucketSpanSeconds <= Long.MAX_VALUE / 2) {
        compactBuckets()
      }
    }

    fun build(): List<TimelineEntry> {
      if (bucketCounts.isEmpty()) {
        return emptyList()
      }
      val lastBucket = bucketCounts.lastKey()
      // A one-second span with the last bucket under one hour emits every second up to it,
      // including empty ones. Timestamps at 0s and 2s give "00:00 - 00:01" (1), "00:01 - 00:02"
      // (0) and "00:02 - 00:03" (1).
      return if (bucketSpanSeconds == 1L && lastBucket < MAX_DENSE_TIMELINE_BUCKETS) {
        (0..lastBucket).map { bucket ->
          TimelineEntry(formatBucketRange(bucket), (bucketCounts[bucket] ?: 0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        }
      }
      else {
        // Otherwise only non-empty buckets are listed, so gaps are not shown. Counts are capped at
        // Int.MAX_VALUE to fit TimelineEntry.
        bucketCounts.map { (bucket, count) ->
          TimelineEntry(formatBucketRange(bucket), count.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        }
      }
    }

    /**
     * Merges buckets 2k and 2k+1 into bucket k, which matches doubling the span: under span 2, key
     * k covers seconds 2k to 2k+2.
     */
    private fun compactBuckets() {
      val compactedBuckets = TreeMap<Long, Long>()
      for ((bucket, count) in bucketCounts) {
        val compactedBucket = bucket / 2L
        compactedBuckets[compactedBucket] = (compactedBuckets[compactedBucket] ?: 0L) + count
      }
      bucketCounts = compactedBuckets
      bucketSpanSeconds *= 2L
    }

    /**
     * Bucket 3 at span 4 gives "00:12 - 00:16".
     */
    private fun formatBucketRange(bucket: Long): String {
      val startSeconds = saturatingMultiply(bucket, bucketSpanSeconds)
      // bucket + 1 would overflow for the largest key, so its end saturates instead.
      val endSeconds = if (bucket == Long.MAX_VALUE) Long.MAX_VALUE else saturatingMultiply(bucket + 1L, bucketSpanSeconds)
      return "${formatDurationSeconds(startSeconds)} - ${formatDurationSeconds(endSeconds)}"
    }

    /**
     * Returns 0 when either factor is not positive, and Long.MAX_VALUE when the product would
     * overflow.
     */
    private fun saturatingMultiply(a: Long, b: Long): Long {
      if (a <= 0L || b <= 0L) {
        return 0L
      }
      return if (a > Long.MAX_VALUE / b) Long.MAX_VALUE else a * b
    }
  }

  /** Keeps the latest value per key of all records seen so far, with a rough estimate of its serialized size. */
  private class RunningAggregate {
    private val carProperties = HashMap<Int, SensorSession.SensorRecord.CarPropertyValue>()
    private var locations: List<SensorSession.SensorRecord.PositionProto> = emptyList()
    private val sensorEvents = HashMap<String, SensorSession.SensorRecord.SensorEvent>()
    /**
     * Counts value sizes plus 16 bytes per new key, plus the key length for string keys; it is an
     * estimate, not an exact encoded size.
     */
    private var estimatedBytes = 0L

    fun add(record: SensorSession.SensorRecord) {
      if (record.carPropertyValuesCount > 0) {
        for ((key, value) in record.carPropertyValuesMap) {
          val previous = carProperties.put(key, value)
          // A new key with a 10-byte value adds 26; replacing a 10-byte value with a 12-byte one
          // adds 2.
          estimatedBytes += value.serializedSize - (previous?.serializedSize ?: 0) + (if (previous == null) 16 else 0)
        }
      }
      if (record.locationsCount > 0) {
        val incomingHasGps = record.locationsList.any { it.hasGpsPoint() }
        // Locations without a GPS point never replace ones that have it.
        if (incomingHasGps || locations.none { it.hasGpsPoint() }) {
          // The old list's bytes are removed before the list is swapped, so the estimate tracks
          // only the current locations.
          for (location in locations) {
            estimatedBytes -= location.serializedSize
          }
          locations = record.locationsList
          for (location in locations) {
            estimatedBytes += location.serializedSize
          }
        }
      }
      if (record.sensorEventsCount > 0) {
        for ((key, value) in record.sensorEventsMap) {
          val previous = sensorEvents.put(key, value)
          estimatedBytes += value.serializedSize - (previous?.serializedSize ?: 0) + (if (previous == null) key.length + 16 else 0)
        }
      }
    }

    /**
     * Returns null when the estimate exceeds maxBytes; such a checkpoint has no aggregate, and
     * lookups fall back to an earlier one. An empty aggregate returns the default instance rather
     * than null, so the checkpoint stays usable. The snapshot carries no timestamp.
     */
    fun snapshotIfWithinLimit(maxBytes: Int): SensorSession.SensorRecord? {
      if (estimatedBytes > maxBytes) {
        return null
      }
      if (carProperties.isEmpty() && locations.isEmpty() && sensorEvents.isEmpty()) {
        return SensorSession.SensorRecord.getDefaultInstance()
      }
      return SensorSession.SensorRecord.newBuilder()
        .putAllCarPropertyValues(carProperties)
        .addAllLocations(locations)
        .putAllSensorEvents(sensorEvents)
        .build()
    }
  }

  /**
   * A timestamp-sorted sequence of records that supports computing the state at a point in time
   * and playback from an offset.
   */
  internal sealed interface SensorRecordStore : AutoCloseable {
    val totalEvents: Long
    val duration: Duration
    val isEmpty: Boolean get() = totalEvents == 0L

    @get:VisibleForTesting
    val tempFileForTesting: Path?

    fun aggregateRecordsUpTo(targetOffset: Duration): SensorSession.SensorRecord?

    suspend fun forEachPlaybackRecord(startOffset: Duration, action: suspend (SensorSession.SensorRecord) -> Unit)

    override fun close()

    companion object {
      // Applied in timestamp order, so later map entries overwrite earlier ones with the same key.
      // The locations list is replaced as a whole rather than merged.
      fun mergeRecordIntoAggregate(builder: SensorSession.SensorRecord.Builder, record: SensorSession.SensorRecord) {
        if (record.carPropertyValuesCount > 0) {
          builder.putAllCarPropertyValues(record.carPropertyValuesMap)
        }
        if (record.locationsCount > 0) {
          val current = builder.locationsList
          val incoming = record.locationsList
          val incomingHasGps = incoming.any { it.hasGpsPoint() }
          // Locations without a GPS point never replace ones that have it.
          val shouldApplyIncoming = incomingHasGps || current.none { it.hasGpsPoint() }
          if (shouldApplyIncoming) {
            builder.clearLocations()
            builder.addAllLocations(incoming)
          }
        }
        if (record.sensorEventsCount > 0) {
          builder.putAllSensorEvents(record.sensorEventsMap)
        }
      }
    }
  }

  /**
   * Expects sortedRecords to be sorted ascending by timestamp; both lookups rely on it.
   */
  private class InMemoryRecordStore(
    private val sortedRecords: List<SensorSession.SensorRecord>,
  ) : SensorRecordStore {
    override val totalEvents: Long
      get() = sortedRecords.size.toLong()

    /**
     * The list is sorted, so the last record holds the largest timestamp; negative values count as
     * zero.
     */
    override val duration: Duration
      get() = (sortedRecords.lastOrNull()?.timestampNs?.coerceAtLeast(0L) ?: 0L).nanoseconds

    override val tempFileForTesting: Path?
      get() = null

    /**
     * Returns null when no record is at or before targetOffset. Otherwise the result merges every
     * such record and carries targetOffset as its timestamp. The scan is linear and stops at the
     * first later record.
     */
    override fun aggregateRecordsUpTo(targetOffset: Duration): SensorSession.SensorRecord? {
      val targetNs = targetOffset.inWholeNanoseconds
      var builder: SensorSession.SensorRecord.Builder? = null
      for (record in sortedRecords) {
        if (record.timestampNs <= targetNs) {
          if (builder == null) {
            builder = SensorSession.SensorRecord.newBuilder().setTimestampNs(targetNs)
          }
          SensorRecordStore.mergeRecordIntoAggregate(builder, record)
        }
        else {
          break
        }
      }
      return builder?.build()
    }

    override suspend fun forEachPlaybackRecord(startOffset: Duration, action: suspend (SensorSession.SensorRecord) -> Unit) {
      // A zero or negative start plays every record, including those at time 0. A positive start
      // plays only records strictly after it.
      val startIndex = if (!startOffset.isPositive()) {
        0
      }
      else {
        findFirstIndexStrictlyAfter(sortedRecords, startOffset)
      }
      for (index in startIndex until sortedRecords.size) {
        action(sortedRecords[index])
      }
    }

    override fun close() {
    }

    /**
     * Upper-bound binary search: for timestamps [0, 5, 5, 9] and target 5 it returns 3, and it
     * returns size when every record is at or before the target.
     */
    private fun findFirstIndexStrictlyAfter(sortedRecords: List<SensorSession.SensorRecord>, targetOffset: Duration): Int {
      val targetNs = targetOffset.inWholeNanoseconds
      var low = 0
      var high = sortedRecords.size
      while (low < high) {
        val mid = (low + high) ushr 1
        if (sortedRecords[mid].timestampNs <= targetNs) {
          low = mid + 1
        }
        else {
          high = mid
        }
      }
      return low
    }
  }

  /**
   * Reads a merged file of length-delimited, timestamp-sorted records. Each call opens its own
   * channel, so concurrent readers do not share a file position. The checkpoints are in file order
   * and therefore sorted by firstRecordTimestamp.
   */
  private class DiskBackedRecordStore(
    private val tempFile: Path,
    override val totalEvents: Long,
    override val duration: Duration,
    private val checkpoints: List<SeekCheckpoint>,
  ) : SensorRecordStore {
    override val tempFileForTesting: Path
      get() = tempFile

    /**
     * Guards activeReaders and closed, so the decision to delete the file and the opening of
     * channels cannot interleave.
     */
    private val lock = Any()
    private var activeReaders = 0
    private var closed = false

    /**
     * Returns null when the store is closed or no record is at or before targetOffset. Starting
     * from a checkpoint seeds the builder with the state of all records before it, so only the
     * tail is read.
     */
    override fun aggregateRecordsUpTo(targetOffset: Duration): SensorSession.SensorRecord? {
      val targetNs = targetOffset.inWholeNanoseconds
      return withChannel { channel ->
        val startCheckpoint = findAggregateCheckpoint(targetOffset)
        var builder: SensorSession.SensorRecord.Builder? = null
        if (startCheckpoint == null) {
          channel.position(0L)
        }
        else {
          builder = SensorSession.SensorRecord.newBuilder().setTimestampNs(targetNs)
            .also { SensorRecordStore.mergeRecordIntoAggregate(it, startCheckpoint.aggregatedBefore!!) }
          channel.position(startCheckpoint.fileOffset)
        }
        // The wrapper ignores close, leaving the channel to be closed only by releaseChannel. The
        // size limit is lifted because each record read resets the size counter.
        val input = CodedInputStream.newInstance(SeekableChannelInputStream(NonClosingByteChannel(channel)), 65536).apply {
          setSizeLimit(Int.MAX_VALUE)
        }
        while (true) {
          val nextRecord = readNextLengthDelimitedRecord(input) ?: break
          // The file is sorted, so the first record past the target ends the scan.
          if (nextRecord.timestampNs <= targetNs) {
            if (builder == null) {
              builder = SensorSession.SensorRecord.newBuilder().setTimestampNs(targetNs)
            }
            SensorRecordStore.mergeRecordIntoAggregate(builder, nextRecord)
          }
          else {
            break
          }
        }
        builder?.build()
      }
    }

    /**
     * Returns without calling action when the store is already closed. File reads run on
     * Dispatchers.IO while action runs in the caller's context. The channel stays open across
     * suspensions, so a close during playback defers file deletion until this returns.
     */
    override suspend fun forEachPlaybackRecord(startOffset: Duration, action: suspend (SensorSession.SensorRecord) -> Unit) {
      val startNs = startOffset.inWholeNanoseconds
      val channel = acquireChannel() ?: return
      try {
        val input = withContext(Dispatchers.IO) {
          // Seeks to the last checkpoint at or before startOffset, which may still precede it.
          channel.position(findPlaybackCheckpointOffset(startOffset))
          CodedInputStream.newInstance(SeekableChannelInputStream(NonClosingByteChannel(channel)), 65536).apply {
            setSizeLimit(Int.MAX_VALUE)
          }
        }
        while (true) {
          val record = withContext(Dispatchers.IO) {
            readNextLengthDelimitedRecord(input)
          } ?: break
          // Reading starts at a checkpoint, so records up to the start offset are skipped.
          if (startOffset.isPositive() && record.timestampNs <= startNs) {
            continue
          }
          action(record)
        }
      }
      finally {
        releaseChannel(channel)
      }
    }

    /**
     * Only the first call has an effect. With readers active, deletion is left to the last
     * releaseChannel.
     */
    override fun close() {
      val shouldDeleteNow = synchronized(lock) {
        if (closed) {
          return@synchronized false
        }
        closed = true
        activeReaders == 0
      }
      if (shouldDeleteNow) {
        deleteTempFileQuietly(tempFile)
      }
    }

    /**
     * Walks back from the last checkpoint at or before targetOffset to the nearest one with an
     * aggregate. Returns null when none exists, which makes the caller read from offset 0.
     */
    private fun findAggregateCheckpoint(targetOffset: Duration): SeekCheckpoint? {
      var index = findLastCheckpointIndexAtOrBefore(targetOffset)
      while (index >= 0) {
        checkpoints[index].aggregatedBefore?.let { return checkpoints[index] }
        index--
      }
      return null
    }

    /**
     * Returns 0 for a non-positive start or when no checkpoint precedes it.
     */
    private fun findPlaybackCheckpointOffset(startOffset: Duration): Long {
      if (!startOffset.isPositive()) {
        return 0L
      }
      val checkpointIndex = findLastCheckpointIndexAtOrBefore(startOffset)
      return if (checkpointIndex >= 0) checkpoints[checkpointIndex].fileOffset else 0L
    }

    /**
     * Given checkpoints at 0s, 10s and 20s, a target of 15s gives 1, and a target before the first
     * checkpoint gives -1.
     */
    private fun findLastCheckpointIndexAtOrBefore(targetOffset: Duration): Int {
      var low = 0
      var high = checkpoints.size - 1
      var result = -1
      while (low <= high) {
        val mid = (low + high) ushr 1
        if (checkpoints[mid].firstRecordTimestamp <= targetOffset) {
          result = mid
          low = mid + 1
        }
        else {
          high = mid - 1
        }
      }
      return result
    }

    /**
     * Returns null without running block when the store is closed.
     */
    private inline fun <T> withChannel(block: (SeekableByteChannel) -> T): T? {
      val channel = acquireChannel() ?: return null
      return try {
        block(channel)
      }
      finally {
        releaseChannel(channel)
      }
    }

    /**
     * Opening the channel and incrementing the count under the lock ensures close sees this reader
     * and does not delete the file beneath it.
     */
    private fun acquireChannel(): SeekableByteChannel? = synchronized(lock) {
      if (closed) {
        null
      }
      else {
        Files.newByteChannel(tempFile, StandardOpenOption.READ).also { activeReaders++ }
      }
    }

    // The temp file is deleted once the store is closed and no reader is using it any more.
    private fun releaseChannel(channel: SeekableByteChannel) {
      try {
        channel.close()
      }
      catch (_: IOException) {
      }
      finally {
        // The count is decremented even when closing the channel failed, so a failed close cannot
        // keep the file alive.
        val shouldDeleteNow = synchronized(lock) {
          activeReaders--
          closed && activeReaders == 0
        }
        if (shouldDeleteNow) {
          deleteTempFileQuietly(tempFile)
        }
      }
    }

    /**
     * Forwards every call to the delegate except close.
     */
    private class NonClosingByteChannel(private val delegate: SeekableByteChannel) : SeekableByteChannel by delegate {
      override fun close() {}
    }
  }

  /**
   * fileOffset is where the record with firstRecordTimestamp begins, at its length prefix.
   * aggregatedBefore holds the merged state of all earlier records, or null when that state
   * exceeded the size limit.
   */
  private class SeekCheckpoint(
    val firstRecordTimestamp: Duration,
    val fileOffset: Long,
    val aggregatedBefore: SensorSession.SensorRecord?,
  )

  /**
   * Holds one record read ahead from a sorted run file. runOrder breaks timestamp ties in the
   * merge queue.
   */
  private class FileRunCursor(
    val runOrder: Int,
    private val stream: java.io.InputStream,
    private val input: CodedInputStream,
    currentRecord: SensorSession.SensorRecord,
  ) : Closeable {
    var currentRecord: SensorSession.SensorRecord = currentRecord
      private set

    /**
     * Returns false at the end of the run and leaves currentRecord unchanged.
     */
    fun advance(): Boolean {
      currentRecord = readNextLengthDelimitedRecord(input) ?: return false
      return true
    }

    override fun close() {
      stream.close()
    }

    companion object {
      /**
       * Returns null for an empty run, after closing its stream. On any read failure the stream is
       * closed and the error is rethrown.
       */
      fun open(runOrder: Int, file: Path): FileRunCursor? {
        val stream = BufferedInputStream(Files.newInputStream(file, StandardOpenOption.READ), 65536)
        try {
          val input = CodedInputStream.newInstance(stream, 65536).apply {
            setSizeLimit(Int.MAX_VALUE)
          }
          val firstRecord = readNextLengthDelimitedRecord(input) ?: run {
            stream.close()
            return null
          }
          return FileRunCursor(runOrder, stream, input, firstRecord)
        }
        catch (t: Throwable) {
          try {
            stream.close()
          }
          catch (_: IOException) {
          }
          throw t
        }
      }
    }
  }

  companion object {
    /**
     * Per-record overhead used in the in-memory size estimate.
     */
    private const val RECORD_HEAP_OVERHEAD_BYTES = 128
    /**
     * One hour of one-second buckets, the largest timeline shown densely.
     */
    private const val MAX_DENSE_TIMELINE_BUCKETS = 60L * 60L
    private const val MAX_SPARSE_TIMELINE_BUCKETS = 10000
    private const val MAX_CHECKPOINTS = 8192
    private const val MAX_CHECKPOINT_AGGREGATE_BYTES = 256 * 1024
    // Orders by timestamp; records with equal timestamps keep the order of their runs.
    private val RUN_CURSOR_COMPARATOR: Comparator<FileRunCursor> = compareBy<FileRunCursor> { it.currentRecord.timestampNs }.thenBy { it.runOrder }

    /** Whether merging [record] into a batch keeps the batch's size: it holds no locations, only keyed values. */
    fun isFixedSizeRecord(record: SensorSession.SensorRecord): Boolean = record.locationsCount == 0

    fun formatDuration(duration: Duration): String {
      return formatDurationSeconds(duration.coerceAtLeast(Duration.ZERO).inWholeSeconds)
    }

    /**
     * 3725 seconds gives "01:02:05" and 65 seconds gives "01:05"; hours are shown only when
     * non-zero.
     */
    private fun formatDurationSeconds(totalSeconds: Long): String {
      val clampedTotalSeconds = totalSeconds.coerceAtLeast(0L)
      val seconds = clampedTotalSeconds % 60
      val minutes = (clampedTotalSeconds / 60) % 60
      val hours = clampedTotalSeconds / 3600
      return if (hours > 0) {
        String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
      }
      else {
        String.format(Locale.US, "%02d:%02d", minutes, seconds)
      }
    }

    /**
     * Sorts chunk in place and writes each record as a varint length followed by its bytes, the
     * format readNextLengthDelimitedRecord expects. A partly written file is deleted on any
     * failure.
     */
    private fun spillChunkToTempRun(chunk: MutableList<SensorSession.SensorRecord>, checkCancelled: () -> Unit): Path {
      checkCancelled()
      chunk.sortBy { it.timestampNs }
      val runFile = createTempReplayFile("sensor-replay-run-")
      try {
        BufferedOutputStream(Files.newOutputStream(runFile, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING), 65536).use { out ->
          val codedOutput = CodedOutputStream.newInstance(out, 65536)
          for ((index, record) in chunk.withIndex()) {
            // True once every 1024 records, starting with the first.
            if ((index and 1023) == 0) {
              checkCancelled()
            }
            codedOutput.writeUInt32NoTag(record.serializedSize)
            record.writeTo(codedOutput)
          }
          codedOutput.flush()
        }
        return runFile
      }
      catch (t: Throwable) {
        deleteTempFileQuietly(runFile)
        throw t
      }
    }

    /**
     * Merges in passes while there are more runs than maxMergeFanIn. For example, 25 runs with a
     * fan-in of 10 become 3 runs (groups of 10, 10 and 5) before the final merge. It clears
     * initialRuns immediately, taking over deletion of those files.
     */
    private fun mergeRunsToDiskStore(
      initialRuns: MutableList<Path>,
      totalEvents: Long,
      checkpointIntervalBytes: Long,
      maxMergeFanIn: Int,
      checkCancelled: () -> Unit,
    ): DiskBackedRecordStore {
      val activeRuns = ArrayList<Path>(initialRuns)
      initialRuns.clear()
      val nextPassRuns = ArrayList<Path>()
      var finalFile: Path? = null
      try {
        while (activeRuns.size > maxMergeFanIn) {
          var idx = 0
          while (idx < activeRuns.size) {
            val end = minOf(idx + maxMergeFanIn, activeRuns.size)
            val group = activeRuns.subList(idx, end)
            // A lone trailing run is carried into the next pass unchanged rather than copied.
            if (group.size == 1) {
              nextPassRuns.add(group[0])
            }
            else {
              val mergedRun = mergeGroupToIntermediateRun(group, checkCancelled)
              // Inputs are deleted only after their merged run has been written completely.
              group.forEach(::deleteTempFileQuietly)
              nextPassRuns.add(mergedRun)
            }
            idx = end
          }
          activeRuns.clear()
          activeRuns += nextPassRuns
          nextPassRuns.clear()
        }

        val outFile = createTempReplayFile("sensor-replay-session-")
        finalFile = outFile
        // Records leave the queue in timestamp order, so the last one written has the largest
        // timestamp.
        var lastTimestampNs = 0L
        val checkpoints = ArrayList<SeekCheckpoint>()
        var effectiveCheckpointIntervalBytes = checkpointIntervalBytes
        // No checkpoint is taken at offset 0; targets before the first checkpoint are read from
        // the start of the file.
        var nextCheckpointOffset = effectiveCheckpointIntervalBytes
        val runningAggregate = RunningAggregate()

        mergeCursors(activeRuns) { queue ->
          BufferedOutputStream(Files.newOutputStream(outFile, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING), 65536).use { out ->
            val codedOutput = CodedOutputStream.newInstance(out, 65536)
            var bytesWrittenToSession = 0L
            var mergedCount = 0L
            while (queue.isNotEmpty()) {
              if ((mergedCount and 1023L) == 0L) {
                checkCancelled()
              }
              val cursor = queue.poll()
              val record = cursor.currentRecord
              // The checkpoint is taken before this record is written, so its offset points at
              // this record and its aggregate covers only earlier records. A record that crosses
              // several intervals still produces a single checkpoint.
              if (bytesWrittenToSession >= nextCheckpointOffset) {
                // Too many checkpoints: drop every other one and double the spacing.
                if (checkpoints.size >= MAX_CHECKPOINTS && effectiveCheckpointIntervalBytes <= Long.MAX_VALUE / 2) {
                  // Starting from 8192 checkpoints, this keeps the 4096 at even indexes.
                  thinCheckpointsInPlace(checkpoints)
                  effectiveCheckpointIntervalBytes *= 2L
                }
                checkpoints += SeekCheckpoint(
                  firstRecordTimestamp = record.timestampNs.nanoseconds,
                  fileOffset = bytesWrittenToSession,
                  aggregatedBefore = runningAggregate.snapshotIfWithinLimit(MAX_CHECKPOINT_AGGREGATE_BYTES),
                )
                // Saturates so that a very large offset cannot wrap negative and trigger a
                // checkpoint on every record.
                nextCheckpointOffset = if (bytesWrittenToSession > Long.MAX_VALUE - effectiveCheckpointIntervalBytes) {
                  Long.MAX_VALUE
                }
                else {
                  bytesWrittenToSession + effectiveCheckpointIntervalBytes
                }
              }

              val recordSize = record.serializedSize
              // The size includes the varint prefix: a 300-byte record takes 2 prefix bytes, so
              // the offset advances by 302.
              val recordBytes = CodedOutputStream.computeUInt32SizeNoTag(recordSize) + recordSize
              codedOutput.writeUInt32NoTag(recordSize)
              record.writeTo(codedOutput)
              bytesWrittenToSession += recordBytes
              runningAggregate.add(record)
              lastTimestampNs = record.timestampNs
              mergedCount++
              if (cursor.advance()) {
                queue.add(cursor)
              }
              else {
                cursor.close()
              }
            }
            codedOutput.flush()
          }
        }

        // The input runs are deleted only once the session file is complete.
        activeRuns.forEach(::deleteTempFileQuietly)
        activeRuns.clear()
        return DiskBackedRecordStore(
          tempFile = outFile,
          totalEvents = totalEvents,
          duration = (if (totalEvents > 0) lastTimestampNs.coerceAtLeast(0L) else 0L).nanoseconds,
          checkpoints = checkpoints,
        )
      }
      catch (t: Throwable) {
        finalFile?.let(::deleteTempFileQuietly)
        nextPassRuns.forEach(::deleteTempFileQuietly)
        activeRuns.forEach(::deleteTempFileQuietly)
        throw t
      }
    }

    /**
     * Merges one group of sorted runs into a new run in the same length-delimited format. Input
     * files are left for the caller to delete.
     */
    private fun mergeGroupToIntermediateRun(group: List<Path>, checkCancelled: () -> Unit): Path {
      val outRun = createTempReplayFile("sensor-replay-run-")
      try {
        mergeCursors(group) { queue ->
          BufferedOutputStream(Files.newOutputStream(outRun, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING), 65536).use { out ->
            val codedOutput = CodedOutputStream.newInstance(out, 65536)
            var mergedCount = 0L
            while (queue.isNotEmpty()) {
              if ((mergedCount and 1023L) == 0L) {
                checkCancelled()
              }
              val cursor = queue.poll()
              val record = cursor.currentRecord
              codedOutput.writeUInt32NoTag(record.serializedSize)
              record.writeTo(codedOutput)
              mergedCount++
              if (cursor.advance()) {
                queue.add(cursor)
              }
              else {
                cursor.close()
              }
            }
            codedOutput.flush()
          }
        }
        return outRun
      }
      catch (t: Throwable) {
        deleteTempFileQuietly(outRun)
        throw t
      }
    }

    /**
     * Opens one cursor per run, skipping empty ones, with its list index as runOrder. All opened
     * cursors are closed after block, even if block already closed some, and close errors are
     * ignored.
     */
    private inline fun mergeCursors(runFiles: List<Path>, block: (PriorityQueue<FileRunCursor>) -> Unit) {
      val openedCursors = ArrayList<FileRunCursor>(runFiles.size)
      try {
        // PriorityQueue rejects an initial capacity below 1, hence the floor for an empty list.
        val queue = PriorityQueue(runFiles.size.coerceAtLeast(1), RUN_CURSOR_COMPARATOR)
        for ((order, runFile) in runFiles.withIndex()) {
          val cursor = FileRunCursor.open(order, runFile) ?: continue
          openedCursors += cursor
          queue.add(cursor)
        }
        block(queue)
      }
      finally {
        openedCursors.forEach {
          try {
            it.close()
          }
          catch (_: IOException) {
          }
        }
      }
    }

    /**
     * Keeps indexes 0, 2, 4 and so on, so 5 checkpoints become 3, then truncates the tail.
     */
    private fun thinCheckpointsInPlace(checkpoints: ArrayList<SeekCheckpoint>) {
      var writeIndex = 0
      var readIndex = 0
      while (readIndex < checkpoints.size) {
        checkpoints[writeIndex++] = checkpoints[readIndex]
        readIndex += 2
      }
      checkpoints.subList(writeIndex, checkpoints.size).clear()
    }

    /**
     * deleteOnExit is a fallback for files that explicit deletion misses.
     */
    private fun createTempReplayFile(prefix: String): Path {
      return Files.createTempFile(prefix, ".bin").also {
        it.toFile().deleteOnExit()
      }
    }

    /**
     * Returns null only at a clean end of input. resetSizeCounter keeps totalBytesRead per record,
     * and a length prefix that is negative or would overflow Int raises
     * InvalidProtocolBufferException.
     */
    private fun readNextLengthDelimitedRecord(input: CodedInputStream): SensorSession.SensorRecord? {
      input.resetSizeCounter()
      if (input.isAtEnd) {
        return null
      }

      val size = input.readRawVarint32()
      if (size < 0 || input.totalBytesRead > Int.MAX_VALUE - size) {
        throw InvalidProtocolBufferException("Invalid sensor record length: $size")
      }

      val oldLimit = input.pushLimit(size)
      val parsed = SensorSession.SensorRecord.parseFrom(input)
      input.checkLastTagWas(0)
      // Bytes left inside the limit after parsing mean the record body did not use its declared
      // length.
      if (input.bytesUntilLimit != 0) {
        throw InvalidProtocolBufferException("Truncated sensor record")
      }

      input.popLimit(oldLimit)
      return parsed
    }

    /**
     * Ignores IOException, so cleanup never hides an earlier error or stops the remaining
     * deletions.
     */
    private fun deleteTempFileQuietly(path: Path) {
      try {
        Files.deleteIfExists(path)
      }
      catch (_: IOException) {
      }
    }
  }
}
