package com.android.tools.sherlock.common.system.perfetto.models.tracks.processes

import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.StringUtil
import org.jetbrains.annotations.VisibleForTesting
import java.util.Locale

/**
 * Reads Vulkan memory-allocation slices (`VulkanMemoryAllocation`) and also exposes the process's Vulkan usage counter
 * tracks.
 *
 * Slice values are read with `EXTRACT_ARG`, falling back to the `debug.<key>` form of each arg. Queries are scoped to
 * one process (UPID) and a cutoff timestamp: only allocation events up to the requested timestamp are considered.
 * Allocations are then replayed in timestamp order: [Operation.CREATE]/[Operation.BIND] insert a row keyed by
 * [Allocation.key] and [Operation.DESTROY] removes it, thus rows still present were created at or before the requested
 * timestamp and not yet destroyed at that point.
 */
object VulkanMemoryAllocations {
  private val LOG = Logger.getInstance(VulkanMemoryAllocations::class.java)

  private val USAGE_COUNTER_PREFIXES = listOf("vulkan.mem.app.usage.", "vulkan.mem.driver.usage.")

  /** Whether this process counter track is a Vulkan usage counter. */
  internal fun isUsageCounter(counter: CounterInfo): Boolean =
    USAGE_COUNTER_PREFIXES.any { counter.name.startsWith(it, ignoreCase = true) }

  /**
   * The display name for a usage counter track, e.g. `"vulkan.mem.app.usage.device_memory"` → `"Device Memory"`.
   * Non-matching names are title-cased as-is.
   */
  internal fun formatUsageCounterName(name: String): String {
    val suffix =
      USAGE_COUNTER_PREFIXES
        .firstOrNull { name.startsWith(it, ignoreCase = true) }
        ?.let { name.substring(it.length) } ?: name
    // Example: the suffix `"DEVICE_MEMORY"` becomes `"device memory"` and then `"Device Memory"`.
    return StringUtil.toTitleCase(suffix.lowercase(Locale.ROOT).replace('_', ' '))
  }

  /** Returns this process's Vulkan usage counter tracks filtered and ordered for display. */
  internal fun usageCounters(processCounters: Collection<CounterInfo>): List<CounterInfo> =
    processCounters
      .filter(::isUsageCounter)
      .sortedBy { it.name }
      .map { it.copy(name = formatUsageCounterName(it.name)) }

  data class Allocation(
    val operation: Operation,
    val memoryObjectId: Long,
    val objectHandle: Long,
    val memoryType: String,
    val size: Long,
    val offset: Long = 0,
    val source: Source = Source.UNKNOWN,
    val objectType: Int = 0,
    val threadName: String = "",
  ) {
    /**
     * Identity of a live handle for tracking create vs destroy pairs.
     *
     * Driver rows are keyed on [memoryObjectId], all other rows on [objectHandle].
     */
    internal val key: Pair<Source, Long>
      get() = source to if (source == Source.DRIVER) memoryObjectId else objectHandle
  }

  enum class Operation {
    CREATE,
    BIND,
    DESTROY,
    UNKNOWN;

    companion object {
      /**
       * Matching is exact and case-sensitive. Unrecognized values map to UNKNOWN, which
       * filterActiveAllocations skips.
       */
      fun parse(value: String): Operation = values().firstOrNull { it.name == value } ?: UNKNOWN
    }
  }

  enum class Source {
    DEVICE_MEMORY,
    IMAGE,
    BUFFER,
    DRIVER,
    UNKNOWN;

    companion object {
      fun parse(value: String): Source = values().firstOrNull { it.name == value } ?: UNKNOWN
    }
  }

  data class Snapshot(
    /** The live allocations, or `null` when the allocation query failed. */
    val allocations: List<Allocation>?,
    /**
     * Object names from `VulkanObjectName` events parsed into a (object type, object handle) lookup table. Empty when
     * the name query failed.
     */
    val debugNames: Map<Pair<Int, Long>, String>
  )

  // Each column is read from the plain arg or its debug.-prefixed form, falling back to the given default SQL literal.
  private val ARG_COLUMNS =
    listOf(
      "operation" to "''",
      "source" to "''",
      "memory_object_id" to "0",
      "object_type" to "0",
      "object_handle" to "0",
      "memory_type" to "'unbound_memory'",
      "size" to "0",
      "offset" to "0",
    )

  /**
   * Vulkan handle type + value + debug object name.
   */
  private val NAME_ARG_COLUMNS =
    listOf("object_type" to "0", "object_handle" to "0", "object_name" to "''")

  private fun argSelectionSql(columns: List<Pair<String, String>>): String =
    columns.joinToString(", ") { (key, defaultValue) ->
      "COALESCE(EXTRACT_ARG(s.arg_set_id, '$key'), " +
        "EXTRACT_ARG(s.arg_set_id, 'debug.$key'), $defaultValue) AS $key"
    }

  /**
   * Joins the thread and process tracks of each slice so it can be filtered by [upid] or report its thread name.
   * Empty when there is no [upid] and no thread is needed.
   */
  internal fun processJoinSql(upid: Long?, includeThread: Boolean = false): String =
    if (upid == null && !includeThread) ""
    else
      """
      LEFT JOIN thread_track tt ON tt.id = s.track_id
      LEFT JOIN thread t ON t.utid = tt.utid
      ${if (upid != null) "LEFT JOIN process_track pt ON pt.id = s.track_id" else ""}
      """

  internal fun processFilterSql(upid: Long?): String =
    if (upid != null) "AND COALESCE(t.upid, pt.upid) = $upid" else ""

  private fun snapshotSql(timestampNs: Long, upid: Long? = null) =
    """
      SELECT ${argSelectionSql(ARG_COLUMNS)}, COALESCE(t.name, '') AS thread_name
      FROM slice s
      ${processJoinSql(upid, includeThread = true)}
      WHERE s.name = 'VulkanMemoryAllocation' AND s.ts <= $timestampNs
      ${processFilterSql(upid)}
      ORDER BY s.ts ASC, s.id ASC
      """
      .trimIndent()

  private fun debugNameSql(timestampNs: Long, upid: Long? = null) =
    """
      SELECT ${argSelectionSql(NAME_ARG_COLUMNS)}
      FROM slice s
      ${processJoinSql(upid, includeThread = false)}
      WHERE s.name = 'VulkanObjectName' AND s.ts <= $timestampNs
      ${processFilterSql(upid)}
      ORDER BY s.ts ASC, s.id ASC
      """
      .trimIndent()

  /**
   * Queries the Vulkan memory allocation snapshot for a single process at a point in time.
   *
   * Both queries are scoped to the process [upid] (`null` matches every process), and events after [timestampNs] are
   * ignored.
   *
   * The two queries degrade independently: a failed allocation query yields `null` allocations and a failed name query
   * yields no names, instead of failing the whole snapshot.
   */
  fun querySnapshot(
    qe: QueryEngine,
    timestampNs: Long,
    upid: Long? = null,
  ): ListenableFuture<Snapshot> {
    // Both queries are issued here, before anything waits on either, so they run at the same time.
    val allocationsFuture =
      Futures.catching(
        MoreFutures.transform(qe.query(snapshotSql(timestampNs, upid))) { result ->
          filterActiveAllocations(parseRecords(result))
        },
        Exception::class.java,
        { e ->
          LOG.warn("Failed to query Vulkan memory allocations", e)
          // Null, not an empty list, so callers can tell a failed query apart from a process with
          // no live allocations.
          null
        },
        MoreExecutors.directExecutor(),
      )
    val debugNamesFuture =
      Futures.catching(
        MoreFutures.transform(qe.query(debugNameSql(timestampNs, upid))) { result ->
          parseDebugNames(result)
        },
        Exception::class.java,
        { e ->
          LOG.warn("Failed to query Vulkan debug names", e)
          emptyMap()
        },
        MoreExecutors.directExecutor(),
      )

    return MoreFutures.transformAsync(allocationsFuture) { allocations ->
      MoreFutures.transform(debugNamesFuture) { debugNames ->
        Snapshot(allocations = allocations, debugNames = debugNames)
      }
    }
  }

  @VisibleForTesting
  internal fun parseRecords(result: QueryEngine.Result): List<Allocation> {
    val columnNames = result.columnNames.withIndex().associate { it.value to it.index }
    // getValue throws for a missing column. Inside querySnapshot that exception becomes a null
    // allocation list.
    val operationIndex = columnNames.getValue("operation")
    val sourceIndex = columnNames.getValue("source")
    val memoryObjectIdIndex = columnNames.getValue("memory_object_id")
    val objectTypeIndex = columnNames.getValue("object_type")
    val objectHandleIndex = columnNames.getValue("object_handle")
    val memoryTypeIndex = columnNames.getValue("memory_type")
    val sizeIndex = columnNames.getValue("size")
    val offsetIndex = columnNames.getValue("offset")
    val threadNameIndex = columnNames.getValue("thread_name")

    return (0 until result.numRows).map { row ->
      Allocation(
        operation = Operation.parse(result.getString(row, operationIndex)),
        memoryObjectId = result.getLong(row, memoryObjectIdIndex),
        objectHandle = result.getLong(row, objectHandleIndex),
        memoryType = result.getString(row, memoryTypeIndex),
        size = result.getLong(row, sizeIndex),
        offset = result.getLong(row, offsetIndex),
        source = Source.parse(result.getString(row, sourceIndex)),
        objectType = result.getLong(row, objectTypeIndex).toInt(),
        threadName = result.getString(row, threadNameIndex),
      )
    }
  }

  @VisibleForTesting
  internal fun parseDebugNames(result: QueryEngine.Result): Map<Pair<Int, Long>, String> {
    val columnNames = result.columnNames.withIndex().associate { it.value to it.index }
    val typeIndex = columnNames.getValue("object_type")
    val handleIndex = columnNames.getValue("object_handle")
    val nameIndex = columnNames.getValue("object_name")

    val debugNames = LinkedHashMap<Pair<Int, Long>, String>()
    for (row in 0 until result.numRows) {
      val name = result.getString(row, nameIndex)
      // This (Int, Long) pair must match an Allocation's objectType and objectHandle to look up
      // its name.
      val key = result.getLong(row, typeIndex).toInt() to result.getLong(row, handleIndex)
      // The latest write wins, and an empty name unsets the object's name instead of recording it.
      if (name.isEmpty()) {
        debugNames.remove(key)
      } else {
        debugNames.put(key, name)
      }
    }

    return debugNames
  }

  @VisibleForTesting
  internal fun filterActiveAllocations(records: List<Allocation>): List<Allocation> {
    val active = LinkedHashMap<Pair<Source, Long>, Allocation>()

    // Replay depends on the ts/id order from the query. A repeated CREATE or BIND replaces the
    // earlier row but keeps its original position in the map. A DESTROY with no live row does
    // nothing.
    records.forEach { record ->
      when (record.operation) {
        Operation.CREATE -> active.put(record.key, record)
        Operation.DESTROY -> active.remove(record.key)
        Operation.BIND -> active.put(record.key, record)
        Operation.UNKNOWN -> {}
      }
    }

    // Active binds can cover any part of a device-memory block. Keep only the bytes not covered by an active bind:
    // an uncovered block stays whole, a partly covered one shrinks, and a fully covered one drops out.
    val bindingsByMemoryId =
      active.values
        .filter { it.operation == Operation.BIND && it.memoryObjectId != 0L }
        .groupBy { it.memoryObjectId }

    // Bind rows stay in the result. Only their bytes come out of the device-memory block, so those
    // bytes are not counted twice.
    return active.values.mapNotNull { alloc ->
      if (alloc.source != Source.DEVICE_MEMORY || alloc.memoryObjectId == 0L) return@mapNotNull alloc
      val bindings = bindingsByMemoryId[alloc.memoryObjectId] ?: return@mapNotNull alloc
      val remaining = alloc.size - mergedBoundBytes(bindings, blockSize = alloc.size)
      // A block whose bytes are all covered (remaining 0) is dropped rather than kept at size
      // zero.
      if (remaining > 0) alloc.copy(size = remaining) else null
    }
  }

  /** Total bytes covered by the bindings, with overlapping ranges counted once. */
  private fun mergedBoundBytes(bindings: List<Allocation>, blockSize: Long): Long {
    val intervals =
      bindings
        .mapNotNull {
          // Binds with no size, or starting outside the block, are dropped. The end is clipped to
          // blockSize, so `offset + size` can never overflow. Example: offset 80 and size 50 in a
          // 100-byte block gives [80, 100).
          if (it.size <= 0 || it.offset !in 0 until blockSize) return@mapNotNull null
          it.offset to it.offset + it.size.coerceAtMost(blockSize - it.offset)
        }
        .sortedBy { it.first }
    var total = 0L
    var runStart = 0L
    var runEnd = 0L
    // Merges the sorted half-open ranges. A range that starts exactly at runEnd joins the run. The
    // initial empty run at 0 adds nothing. Example: [10,30), [20,50) and [60,70) give 40 + 10 = 50
    // bytes.
    for ((start, end) in intervals) {
      if (start > runEnd) {
        total += runEnd - runStart
        runStart = start
        runEnd = end
      } else {
        runEnd = maxOf(runEnd, end)
      }
    }
    return total + (runEnd - runStart)
  }
}
