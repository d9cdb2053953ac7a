package com.android.tools.sherlock.common.system.perfetto.models.tracks.processes

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.StringUtil
import org.jetbrains.annotations.VisibleForTesting

/**
 * Reads live Vulkan memory allocations out of raw `VulkanMemoryAllocation` slices.
 *
 * Each slice is a single state change (create/bind/destroy). Working out which allocations are
 * live at a given time is done here by replaying the slices in order.
 *
 * `DEVICE_MEMORY` allocations are blocks of raw GPU memory. Images and buffers may be bound into a
 * block; the bound bytes are subtracted from the block so they are not counted twice. `DRIVER`
 * allocations are memory the driver uses for its own state.
 *
 *
 * ## Query and replay
 *
 * [querySnapshot] pulls every slice up to the requested time, replays them in order, and returns
 * the memory that is alive with its size. Slices at or before `beforeNs` are applied to the same
 * state but do not produce allocated or freed entries. A destroy without a matching live
 * allocation is ignored.
 *
 * Each field is read from its slice arg or, failing that, from its `debug.` arg.
 */
object VulkanMemoryAllocations {
  private val LOG = Logger.getInstance(VulkanMemoryAllocations::class.java)
  private val USAGE_COUNTER_PREFIXES = listOf("vulkan.mem.app.usage.", "vulkan.mem.driver.usage.")

  // VulkanMemoryAllocation field -> SQL expression for when it isn't set.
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
   * An empty `object_name` default makes `parseDebugNames` drop that key.
   */
  private val NAME_ARG_COLUMNS =
    listOf("object_type" to "0", "object_handle" to "0", "object_name" to "''")

  /**
   * Returns true if [counter] is a per-process Vulkan memory usage counter (`vulkan.mem.app.usage.*`
   * or `vulkan.mem.driver.usage.*`).
   */
  internal fun isUsageCounter(counter: CounterInfo): Boolean =
    USAGE_COUNTER_PREFIXES.any { counter.name.startsWith(it, ignoreCase = true) }

  /**
   * Strips the first matching prefix, ignoring case, then lowercases and swaps underscores for
   * spaces before title-casing. Example: `vulkan.mem.app.usage.DEVICE_LOCAL` becomes "Device
   * Local". Names without a prefix are only reformatted.
   */
  internal fun formatUsageCounterName(name: String): String =
    StringUtil.toTitleCase(
      name
        .let { full -> USAGE_COUNTER_PREFIXES.firstOrNull { full.startsWith(it, ignoreCase = true) }
          ?.let { full.substring(it.length) } ?: full }
        .lowercase()
        .replace('_', ' ')
    )

  /** The Vulkan usage counters of a single process, sorted by name, prefixes stripped. */
  internal fun usageCounters(processCounters: Collection<CounterInfo>): List<CounterInfo> =
    processCounters
      .filter(::isUsageCounter)
      .sortedBy { it.name }
      .map { it.copy(name = formatUsageCounterName(it.name)) }

  /**
   * SQL select-list for [columns], a list of (column, default if not set). Each column is read from
   * the `arg_set_id` of slice `s`.
   */
  private fun argSelectionSql(columns: List<Pair<String, String>>): String =
    columns.joinToString(", ") { (column, default) ->
      "COALESCE(EXTRACT_ARG(s.arg_set_id, '$column'), EXTRACT_ARG(s.arg_set_id, 'debug.$column'), $default) AS $column"
    }

  /**
   * LEFT JOIN chain from a slice `s` to the process that owns its track, for queries scoped to one
   * process (slices on a thread track via `thread_track`/`thread`, otherwise a process track).
   * Empty when [upid] is null and [includeThread] is false.
   */
  internal fun processJoinSql(upid: Long?, includeThread: Boolean = false): String =
    if (upid == null && !includeThread) ""
    else
      """
      LEFT JOIN thread_track tt ON tt.id = s.track_id
      LEFT JOIN thread t ON t.utid = tt.utid
      ${if (upid != null) "LEFT JOIN process_track pt ON pt.id = s.track_id" else ""}
      """

  /** `AND COALESCE(t.upid, pt.upid) = <upid>` for scoped queries, empty otherwise. */
  internal fun processFilterSql(upid: Long?): String =
    if (upid != null) "AND COALESCE(t.upid, pt.upid) = $upid" else ""

  /**
   * SQL returning every `VulkanMemoryAllocation` slice from the start of the trace to
   * [timestampNs], oldest first.
   *
   * [upid] limits the query to slices on tracks owned by that process.
   */
  private fun snapshotSql(timestampNs: Long, upid: Long? = null): String =
    """
      SELECT ${argSelectionSql(ARG_COLUMNS)}, COALESCE(t.name, '') AS thread_name, s.ts AS ts
      FROM slice s
      ${processJoinSql(upid, includeThread = true)}
      WHERE s.name = 'VulkanMemoryAllocation' AND s.ts <= $timestampNs
      ${processFilterSql(upid)}
      ORDER BY s.ts ASC, s.id ASC
      """
      .trimIndent()

  /** SQL returning every `VulkanObjectName` slice up to [timestampNs], oldest first. */
  private fun debugNameSql(timestampNs: Long, upid: Long? = null): String =
    """
      SELECT ${argSelectionSql(NAME_ARG_COLUMNS)}
      FROM slice s
      ${processJoinSql(upid)}
      WHERE s.name = 'VulkanObjectName' AND s.ts <= $timestampNs
      ${processFilterSql(upid)}
      ORDER BY s.ts ASC, s.id ASC
      """
      .trimIndent()

  /**
   * Queries every `VulkanMemoryAllocation` slice from the start of the trace to [timestampNs]
   * (oldest first) and replays them into the table of currently-live allocations, live bytes, and
   * change listing.
   *
   * Slices with `ts <= beforeNs` rebuild the prior state but don't produce allocated or freed
   * entries.
   *
   * If the allocation query fails, the snapshot has no allocations; if the debug name query fails,
   * it has no debug names.
   */
  fun querySnapshot(
    qe: QueryEngine,
    timestampNs: Long,
    upid: Long? = null,
    beforeNs: Long = Long.MIN_VALUE,
  ): ListenableFuture<Snapshot?> {
    // With the default `beforeNs`, every slice falls in the window. Any failure, including a
    // missing column in `parseRecords`, yields a null snapshot.
    val allocations =
      Futures.catching(
        MoreFutures.transform(qe.query(snapshotSql(timestampNs, upid))) { result ->
          parseRecords(result).partition { (ts, _) -> ts <= beforeNs }
            .let { (before, window) -> diffAllocations(before.map { (_, a) -> a }, window.map { (_, a) -> a }) }
        },
        Exception::class.java,
        { LOG.warn("Failed to query Vulkan memory allocations", it); null },
        MoreExecutors.directExecutor(),
      )
    val debugNames =
      Futures.catching(
        MoreFutures.transform(qe.query(debugNameSql(timestampNs, upid))) { result ->
          parseDebugNames(result)
        },
        Exception::class.java,
        { t ->
          LOG.warn("Failed to query Vulkan debug names", t)
          // Without names, the snapshot's allocations are still returned.
          emptyMap()
        },
        MoreExecutors.directExecutor(),
      )
    // A null allocation result becomes `Snapshot(null, names)`. This keeps a failed query distinct
    // from an empty list of allocations.
    return MoreFutures.transformAsync(allocations) { snapshot ->
      MoreFutures.transform(debugNames) { names -> snapshot?.copy(debugNames = names) ?: Snapshot(null, names) }
    }
  }

  /**
   * Turns each result row into an allocation record, paired with the slice `ts`. Columns are looked
   * up by name.
   */
  @VisibleForTesting
  internal fun parseRecords(result: QueryEngine.Result): List<Pair<Long, Allocation>> {
    // `getValue` throws if a column is absent.
    val col = result.columnNames.withIndex().associate { (index, name) -> name to index }
    val ts = col.getValue("ts")
    val operation = col.getValue("operation")
    val source = col.getValue("source")
    val memoryObjectId = col.getValue("memory_object_id")
    val objectType = col.getValue("object_type")
    val objectHandle = col.getValue("object_handle")
    val memoryType = col.getValue("memory_type")
    val size = col.getValue("size")
    val offset = col.getValue("offset")
    val threadName = col.getValue("thread_name")
    // Row order is kept from the `ORDER BY`, which replay depends on.
    return (0 until result.numRows).map { row ->
      result.getLong(row, ts) to
        Allocation(
          operation = Operation.parse(result.getString(row, operation)),
          source = Source.parse(result.getString(row, source)),
          memoryObjectId = result.getLong(row, memoryObjectId),
          objectType = result.getLong(row, objectType).toInt(),
          objectHandle = result.getLong(row, objectHandle),
          memoryType = result.getString(row, memoryType),
          size = result.getLong(row, size),
          offset = result.getLong(row, offset),
          threadName = result.getString(row, threadName),
        )
    }
  }

  @VisibleForTesting
  internal fun parseDebugNames(result: QueryEngine.Result): Map<DebugNameKey, String> {
    val col = result.columnNames.withIndex().associate { (index, name) -> name to index }
    val objectType = col.getValue("object_type")
    val objectHandle = col.getValue("object_handle")
    val objectName = col.getValue("object_name")
    val names = linkedMapOf<DebugNameKey, String>()
    repeat(result.numRows) { row ->
      val name = result.getString(row, objectName)
      val key = DebugNameKey(result.getLong(row, objectType).toInt(), result.getLong(row, objectHandle))
      // Rows come oldest first, so a later name overrides an earlier one and an empty name clears
      // it.
      if (name.isEmpty()) names.remove(key) else names[key] = name
    }
    return names
  }

  /**
   * Replays [before] into the live allocations at the start of the window, then replays [window]
   * on top of that state. The table rows use the second state after bound bytes are removed. The
   * changes list, per allocation key, what differs between the two states.
   */
  @VisibleForTesting
  internal fun diffAllocations(
    before: List<Allocation>,
    window: List<Allocation>,
  ): Snapshot {
    val activeBefore = replay(before, linkedMapOf())
    val allocated = mutableListOf<Allocation>()
    val freed = mutableListOf<Allocation>()
    // Replaying onto a copy leaves `activeBefore` as the state at `beforeNs`. The values are
    // shared, so an untouched key holds the same object in both maps.
    val activeNow = replay(
      window,
      activeBefore.toMutableMap(),
      allocated,
      freed,
    )
    // Both states drop bound bytes the same way, so their sizes can be compared.
    val live = withoutBoundBytes(activeNow.values)
    val beforeLive = withoutBoundBytes(activeBefore.values)
    val beforeByKey = beforeLive.associateBy { it.key }
    val afterByKey = live.associateBy { it.key }
    val changes = activeBefore.keys.union(activeNow.keys).flatMap { key ->
      val old = beforeByKey[key]
      val now = afterByKey[key]
      when {
        // Identical objects mean no create, bind or destroy touched this key in the window, so
        // only its unbound bytes can differ. Example: a 100-byte block that gains a 40-byte bind
        // reports one entry of size -40. A block fully bound in one state is missing from that
        // list and counts as 0.
        activeBefore[key] === activeNow[key] ->
          ((now?.size ?: 0L) - (old?.size ?: 0L))
            .let { byteDelta -> (now ?: old)?.takeIf { byteDelta != 0L }?.copy(size = byteDelta) }
            .let { listOfNotNull(it) }

        // Otherwise the key was added, removed or replaced. A replacement that differs only in
        // operation or thread name is not reported. A real change is listed as the old entry with
        // a negated size, then the new entry.
        old == null || now == null || old.copy(operation = now.operation, threadName = now.threadName) != now ->
          listOfNotNull(old?.let { it.copy(size = -it.size) }, now)

        else -> emptyList()
      }
    }
    // Debug names are filled in by `querySnapshot`.
    return Snapshot(live, emptyMap(), beforeLive, allocated, freed, changes)
  }

  /**
   * Applies [window] in order to [active] and returns it.
   *
   * A {@code CREATE} or {@code BIND} makes its allocation live and is added to [allocated]. A
   * {@code DESTROY} that matches a live allocation removes it and adds it to [freed] with the
   * destroy's operation and thread name; other destroys are ignored.
   */
  private fun replay(
    window: List<Allocation>,
    active: MutableMap<AllocationKey, Allocation>,
    allocated: MutableList<Allocation> = mutableListOf(),
    freed: MutableList<Allocation> = mutableListOf(),
  ): Map<AllocationKey, Allocation> {
    for (a in window) {
      when (a.operation) {
        Operation.CREATE, Operation.BIND -> {
          // A repeated create or bind replaces the entry with a new object. That is what makes the
          // `===` check in `diffAllocations` fail.
          active[a.key] = a
          allocated.add(a)
        }
        Operation.DESTROY -> {
          active.remove(a.key)?.let{
            // The freed entry keeps the live allocation's size and fields, but takes the destroy's
            // operation and thread.
            freed.add(it.copy(operation = a.operation, threadName = a.threadName))
          }
        }
        // Unrecognised operation strings, including the '' default, leave the state unchanged.
        Operation.UNKNOWN -> {}
      }
    }
    return active
  }

  /**
   * Subtracts the bytes bound to each live device memory block from its size, dropping blocks that
   * are fully bound. Other allocations pass through unchanged.
   *
   * A memory object may be bound more than once; overlapping bound ranges are counted once.
   */
  private fun withoutBoundBytes(activeByKey: Collection<Allocation>): List<Allocation> {
    // A bind stays live until its own destroy, so these are the binds still present at this point.
    // Memory object id 0 is the SQL default for an unset field and groups nothing.
    val bindsByMemoryObject = activeByKey
        .filter { it.operation == Operation.BIND && it.memoryObjectId != 0L }
        .groupBy { it.memoryObjectId }

    return activeByKey.mapNotNull { a ->
      if (a.source != Source.DEVICE_MEMORY || a.memoryObjectId == 0L) return@mapNotNull a
      val binds = bindsByMemoryObject[a.memoryObjectId] ?: return@mapNotNull a
      val unbound = a.size - a.mergedBoundBytes(binds)
      // Merged bytes never exceed `size`, so a block drops out only when it is fully bound.
      if (unbound > 0) a.copy(size = unbound) else null
    }
  }

  private fun Allocation.mergedBoundBytes(binds: List<Allocation>): Long =
    binds
      .mapNotNull { b ->
        if (b.size <= 0 || b.offset !in 0 until size) {
          null
        } else { // Clamp the bound range to the block.
          // A bind running past the block's end only covers up to `size`.
          b.offset to (b.offset + minOf(b.size, size - b.offset))
        }
      }

      .sortedBy { it.first }
      .fold(0L to (0L to 0L)) { (total, range), (start, end) ->
        when {
          // The ranges are sorted by start, so a gap closes the current range and opens a new one,
          // while touching or overlapping ranges are merged. Example: a 100-byte block with binds
          // [0,40), [20,60) and [80,120) merges to [0,60) and [80,100), which is 80 bytes, leaving
          // 20 unbound. The initial (0,0) range adds nothing.
          start > range.second -> (total + range.second - range.first) to (start to end)
          else -> total to (range.first to maxOf(range.second, end))
        }
      }
      .let { (total, range) -> total + range.second - range.first }

  enum class Source {
    DEVICE_MEMORY, // An allocated block of memory.
    IMAGE, // Image memory bound to this memory object.
    BUFFER, // Buffer memory bound to this memory object.
    DRIVER, // Memory managed by the driver.
    UNKNOWN;

    companion object {
      /**
       * The match is exact and case-sensitive, and the '' default parses to UNKNOWN.
       */
      fun parse(value: String) = entries.firstOrNull { it.name == value } ?: UNKNOWN
    }
  }

  enum class Operation {
    CREATE,
    BIND,
    DESTROY,
    UNKNOWN;

    companion object {
      fun parse(value: String) = entries.firstOrNull { it.name == value } ?: UNKNOWN
    }
  }

  /**
   * Identifies a live allocation for replay: driver memory by its memory object id, everything else
   * by its object handle, each within its [source].
   */
  internal data class AllocationKey(val source: Source, val id: Long)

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
     * A BIND and a CREATE with the same source and handle share a key, so the later one replaces
     * the earlier.
     */
    internal val key: AllocationKey
      get() = AllocationKey(source, if (source == Source.DRIVER) memoryObjectId else objectHandle)
  }

  data class DebugNameKey(val objectType: Int, val objectHandle: Long)

  /**
   * `allocations` is null only when the allocation query failed. `changes` holds signed byte
   * sizes, and `allocated`/`freed` list only window slices.
   */
  data class Snapshot(
    val allocations: List<Allocation>?,
    val debugNames: Map<DebugNameKey, String>,
    val before: List<Allocation> = emptyList(),
    val allocated: List<Allocation> = emptyList(),
    val freed: List<Allocation> = emptyList(),
    val changes: List<Allocation> = emptyList(),
  )
}
