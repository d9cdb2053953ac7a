/*
 * Loads a trace through trace-processor SQL queries into an immutable Data snapshot and reports
 * progress and the result to listeners. loadPerfettoTrace clears the cancel flag and starts the
 * LoadableModel load, whose doLoad runs the companion's loadData chain. In that chain each step
 * waits for the one before, queries a table, parses the rows into one shared Data.Builder and
 * passes that same builder on. After the optional module steps, every entry of TRACK_BUILDERS runs
 * on the builder and the builder is frozen into Data. cancel only sets a flag that the status
 * callback checks when a step starts, so a query already running still finishes.
 */
package com.android.tools.sherlock.common.system.models

import com.android.tools.sherlock.common.system.models.common.LoadableModel
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.CpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.ProcessInfo
import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.perfetto.models.ThreadRole
import com.android.tools.sherlock.common.system.perfetto.models.ThreadTrackInfo
import com.android.tools.sherlock.common.system.perfetto.models.TraceMetadata
import com.android.tools.sherlock.common.system.perfetto.models.tracks.async.AsyncInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilderConfig
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackConfig
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.battery.BatterySummaryTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.energy.EnergyBreakdownTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.power.PowerBreakdownTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.thermal.ThermalTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.ProcessTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames.FrameEventsTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames.FrameInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames.JankCujInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames.JankCujTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.startups.AppStartupsInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.startups.AppStartupsTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.vsync.VSync
import com.android.tools.sherlock.common.system.perfetto.models.tracks.vsync.VSyncTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.wakelocks.WakelocksInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.wakelocks.WakelocksTrackBuilder
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.utils.Events
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.android.tools.sherlock.common.system.views.utils.Units
import com.google.common.collect.ImmutableListMultimap
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.gapid.proto.service.path.Path
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The raw data of a trace loaded in trace-processor: its time bounds, processes, threads, CPUs and
 * counters, read from the trace-processor tables, and the [TrackConfig] that [TRACK_BUILDERS] build
 * from them.
 */
class PerfettoModel(
  project: Project,
  capture: Path.Capture,
  client: Client,
  file: VirtualFile,
  private val config: TrackBuilderConfig = TrackBuilderConfig(),
) : LoadableModel<PerfettoModel.Data, Unit, PerfettoModel.Listener>(Listener::class.java) {
  /**
   * One engine per model, used by every load and handed on inside each Data, so later queries go
   * to the same loaded trace.
   */
  private val qe: QueryEngine = QueryEngineImpl(project, client, capture, file)
  /**
   * Atomic because cancel is called by one caller while the status callback reads the flag inside
   * the future chain.
   */
  private val cancelled = AtomicBoolean(false)

  interface Listener : Events.Listener {
    fun onPerfettoLoadingStatus(status: String, progress: Double)

    fun onPerfettoLoaded(result: PerfettoModel.Data)
  }

  /** Loads the trace data; the outcome goes to the listeners. */
  fun loadPerfettoTrace() {
    // Cleared first; otherwise a cancel from an earlier load would stop this one at its first
    // step.
    cancelled.set(false)
    load(Unit)
  }

  /** Stops a running load: the steps not yet started are not run. */
  fun cancel() {
    // Only sets the flag: the load stops when the next step reports its status, and that report
    // throws CancellationException.
    cancelled.set(true)
  }

  /**
   * The callback throws before an optional step builds its catching wrapper, so that wrapper never
   * turns a cancellation into a skipped step.
   */
  override fun doLoad(source: Unit): ListenableFuture<Data> = loadData(qe, config) { status, progress ->
    if (cancelled.get()) throw CancellationException("Trace loading cancelled")
    listeners.fire().onPerfettoLoadingStatus(status, progress)
  }

  override fun fireLoadedEvent(result: Data) {
    listeners.fire().onPerfettoLoaded(result)
  }

  /** The loaded trace data. */
  class Data(
    val qe: QueryEngine,
    val traceTime: TimeSpan,
    val rawTraceTime: TimeSpan,
    val visibleTime: TimeSpan,
    val traceMetadata: TraceMetadata,
    val processes: Map<Long, ProcessInfo>,
    val threads: Map<Long, ThreadInfo>,
    val cpuInfo: CpuInfo,
    val counters: Map<Long, CounterInfo>,
    val vsync: VSync?,
    val tracks: TrackConfig,
  ) {
    /** True when the raw bounds of the trace reach past the span its events cover. */
    val hasOutliers: Boolean
      get() = rawTraceTime != traceTime

    /** The counters of the given type by name. */
    fun getCounters(type: CounterInfo.Type): ImmutableListMultimap<String, CounterInfo> {
      // Built fresh on every call; a name shared by several counters, such as one per process,
      // maps to all of them in the order of the counters map.
      val byName = ImmutableListMultimap.builder<String, CounterInfo>()
      counters.values.filter { it.type == type }.forEach { byName.put(it.name, it) }
      return byName.build()
    }

    /** Collects the data while loading; the track builders read it and add their tracks. */
    class Builder(val qe: QueryEngine, val config: TrackBuilderConfig = TrackBuilderConfig()) {
      /**
       * build passes this span as both traceTime and visibleTime of Data, so the first visible
       * range is the event span, not the raw bounds.
       */
      var traceTime: TimeSpan = TimeSpan.ZERO
      var rawTraceTime: TimeSpan = TimeSpan.ZERO
      var traceMetadata: TraceMetadata = TraceMetadata(emptyList())
      var processes: Map<Long, ProcessInfo> = emptyMap()
      var threads: Map<Long, ThreadInfo> = emptyMap()
      /**
       * Null until its step runs; build turns a missing CPU list into CpuInfo.EMPTY and missing
       * counters into an empty map.
       */
      var cpuInfo: CpuInfo? = null
      var counters: Map<Long, CounterInfo>? = null
      /**
       * This field and the ones below it up to vSync are not copied into Data by build; vSync
       * alone is, as Data.vsync.
       */
      var asyncs: Map<Long, List<AsyncInfo>>? = null
      var frame: FrameInfo? = null
      var hasScreenshots: Boolean = false
      var appStartupsInfo: AppStartupsInfo? = null
      var jankCujInfo: JankCujInfo? = null
      var wakelocksInfo: WakelocksInfo? = null
      var vSync: VSync? = null
      val tracks: TrackConfig.Builder = TrackConfig.Builder()

      /** The data collected so far, with the tracks added so far. */
      fun build(): Data =
        Data(
          qe,
          traceTime,
          rawTraceTime,
          traceTime,
          traceMetadata,
          processes,
          threads,
          cpuInfo ?: CpuInfo.EMPTY,
          counters ?: emptyMap(),
          vSync,
          tracks.build(),
        )
    }
  }

  /**
   * Kept in the companion so loadData and the parsers can run with any QueryEngine, without a
   * model or listeners; the default status callback ignores every step and never cancels.
   */
  companion object {
    /** Builds the tracks, in the order they show on the timeline. */
    val TRACK_BUILDERS: List<TrackBuilder> =
      listOf(
        VSyncTrackBuilder,
        AppStartupsTrackBuilder,
        JankCujTrackBuilder,
        FrameEventsTrackBuilder,
        CpuTrackBuilder,
        PowerBreakdownTrackBuilder,
        EnergyBreakdownTrackBuilder,
        BatterySummaryTrackBuilder,
        ThermalTrackBuilder,
        WakelocksTrackBuilder,
        ProcessTrackBuilder,
      )

    const val BOUNDS_QUERY = "SELECT start_ts, end_ts FROM trace_bounds"
    /**
     * The event span: slices and scheduling add ts plus dur, with a negative dur counted as 0, and
     * counters add only their timestamp. Example: a slice at 100 with dur -1, a sched at 200 with
     * dur 30 and a counter at 250 give 100 to 250.
     */
    const val EVENT_BOUNDS_QUERY =
      "SELECT MIN(ts), MAX(ts + MAX(dur, 0)) FROM (SELECT ts, dur FROM slice UNION ALL SELECT ts, dur FROM sched " +
        "UNION ALL SELECT ts, 0 AS dur FROM counter)"
    /**
     * COALESCE keeps both columns non-null for parseProcesses; a process without a pid gets 0 and
     * one without a name an empty string.
     */
    const val PROCESS_QUERY = "SELECT upid, COALESCE(pid, 0), COALESCE(name, '') FROM process ORDER BY upid"
    /**
     * upid -1 marks a thread without a process, which then matches no entry in parseThreads; the
     * last column is total scheduled time, 0 for a thread that never ran.
     */
    const val THREAD_QUERY =
      "SELECT t.utid, COALESCE(t.upid, -1), COALESCE(t.tid, 0), COALESCE(t.name, ''), COALESCE(t.is_main_thread, 0), " +
        "(SELECT COALESCE(SUM(dur), 0) FROM sched s WHERE s.utid = t.utid) FROM thread t ORDER BY t.utid"
    /**
     * The inner join drops thread tracks that have no slices; MAX(depth) + 1 is the number of rows
     * needed, so depths 0 to 2 give 3.
     */
    const val THREAD_TRACK_QUERY =
      "SELECT tt.id, tt.utid, COALESCE(tt.name, ''), MAX(s.depth) + 1, SUM(s.dur) FROM thread_track tt " +
        "JOIN slice s ON s.track_id = tt.id GROUP BY tt.id ORDER BY tt.id"
    /**
     * Sorted by process and name, so all tracks of one name come together in id order, which is
     * the order parseAsyncs stacks them in.
     */
    const val ASYNC_QUERY =
      "SELECT pt.id, pt.upid, COALESCE(pt.name, ''), MAX(s.depth) + 1 FROM process_track pt " +
        "JOIN slice s ON s.track_id = pt.id GROUP BY pt.id ORDER BY pt.upid, pt.name, pt.id"
    /**
     * Takes each CPU seen in scheduling or in the cpu table once; a CPU with no cpu-table row, or
     * a null cluster, gets -1.
     */
    const val CPU_QUERY =
      "SELECT cpu, COALESCE((SELECT c.cluster_id FROM cpu c WHERE c.cpu = s.cpu), -1) FROM " +
        "(SELECT DISTINCT cpu FROM sched UNION SELECT cpu FROM cpu) s ORDER BY cpu"
    /**
     * The last column is the mean gap between samples, (last ts - first ts) / (count - 1) with the
     * divisor at least 1. Example: 5 samples from 1000 to 5000 give 4000 / 4 = 1000; a track with
     * no samples gets 0 there and in min, max and average.
     */
    const val COUNTER_QUERY =
      "SELECT ct.id, ct.name, ct.upid, COALESCE(ct.description, ''), COALESCE(ct.unit, ''), COUNT(c.id), " +
        "COALESCE(MIN(c.value), 0), COALESCE(MAX(c.value), 0), COALESCE(AVG(c.value), 0), " +
        "COALESCE((MAX(c.ts) - MIN(c.ts)) / MAX(COUNT(c.id) - 1, 1), 0) " +
        "FROM counter_track ct LEFT JOIN counter c ON c.track_id = ct.id GROUP BY ct.id ORDER BY ct.id"

    /**
     * Reads the trace's data through [qe] and runs the track builders. [status] is told of each step
     * and may throw to stop the load.
     */
    fun loadData(
      qe: QueryEngine,
      config: TrackBuilderConfig = TrackBuilderConfig(),
      status: (String, Double) -> Unit = { _, _ -> },
    ): ListenableFuture<Data> {
      // One builder for every step: each step writes its fields into it and passes the same object
      // on, so later steps and the track builders see earlier results.
      val data = Data.Builder(qe, config)
      // The status is reported inside the transform, so only once previous has completed, and just
      // before next starts this step's queries.
      fun step(
        previous: ListenableFuture<Data.Builder>,
        name: String,
        progress: Double,
        next: () -> ListenableFuture<Data.Builder>,
      ): ListenableFuture<Data.Builder> =
        MoreFutures.transformAsync(previous) {
          status(name, progress)
          next()
        }

      // Startups, frames, jank and wakelocks come from trace-processor modules that a trace may lack: a
      // failed step leaves its info unset, so its builder adds no track.
      fun optionalStep(name: String, progress: Double, previous: ListenableFuture<Data.Builder>, next: () -> ListenableFuture<Data.Builder>) =
        step(previous, name, progress) {
          // Any Exception from the step's future is swapped for the shared builder, so the next
          // step runs as if this one had found nothing; throwables that are not Exceptions still
          // fail the load.
          Futures.catching(next(), Exception::class.java, { data }, MoreExecutors.directExecutor())
        }

      // Reported before any future exists, so this first status runs in the calling thread; the
      // cancel flag was just cleared, so it does not throw here.
      status("Loading trace bounds", 0.0)
      var future: ListenableFuture<Data.Builder> =
        MoreFutures.transformAsync(qe.query(BOUNDS_QUERY)) { bounds ->
          val raw = bounds.getRow(0)
          data.rawTraceTime = TimeSpan(raw.getLong(0), raw.getLong(1))
          MoreFutures.transform(qe.query(EVENT_BOUNDS_QUERY)) { events ->
            val row = events.getRow(0)
            // MIN over no rows is NULL, so a trace with no slices, sched or counters keeps its
            // trace_bounds span instead of getting an empty one.
            data.traceTime = if (events.numRows == 0 || row.isNull(0)) data.rawTraceTime else TimeSpan(row.getLong(0), row.getLong(1))
            data
          }
        }
      future = step(future, "Loading metadata", 0.1) { MoreFutures.transform(TraceMetadata.load(qe)) { data.traceMetadata = it; data } }
      future = step(future, "Loading processes", 0.2) { MoreFutures.transform(qe.query(PROCESS_QUERY)) { data.processes = parseProcesses(it); data } }
      // Thread tracks are fetched first because parseThreads attaches them by utid; processes must
      // already be loaded, since each thread's scheduled time is added to its process.
      future = step(future, "Loading threads", 0.3) {
        MoreFutures.transformAsync(qe.query(THREAD_TRACK_QUERY)) { tracks ->
          MoreFutures.transform(qe.query(THREAD_QUERY)) { threads ->
            data.threads = parseThreads(threads, tracks, data.processes)
            data
          }
        }
      }
      future = step(future, "Loading async slices", 0.35) { MoreFutures.transform(qe.query(ASYNC_QUERY)) { data.asyncs = parseAsyncs(it); data } }
      future = step(future, "Loading CPUs", 0.4) { MoreFutures.transform(qe.query(CPU_QUERY)) { data.cpuInfo = parseCpus(it); data } }
      future = step(future, "Loading counters", 0.5) { MoreFutures.transform(qe.query(COUNTER_QUERY)) { data.counters = parseCounters(it); data } }
      // Each module lookup receives the whole builder, so it can read the processes, threads and
      // counters that the required steps above have filled in.
      future = optionalStep("Loading app startups", 0.6, future) { AppStartupsInfo.listAppStartupsInfo(data) }
      future = optionalStep("Loading frames", 0.65, future) { FrameInfo.listFrameInfo(data) }
      future = optionalStep("Loading jank", 0.7, future) { JankCujInfo.listJankCujInfo(data) }
      future = optionalStep("Loading wakelocks", 0.8, future) { WakelocksInfo.listWakelocksInfo(data) }
      return MoreFutures.transform(future) {
        status("Building tracks", 0.9)
        // Runs in TRACK_BUILDERS order on the single shared builder, after every step has written
        // its fields; an exception here is not caught and fails the whole load.
        for (builder in TRACK_BUILDERS) {
          builder.buildTracks(data)
        }
        data.build()
      }
    }

    internal fun parseProcesses(result: QueryEngine.Result): Map<Long, ProcessInfo> {
      val processes = LinkedHashMap<Long, ProcessInfo>()
      // Keyed by upid in the query's order; if a upid repeated, only its last row would stay.
      result.forEachRow { _, row -> processes[row.getLong(0)] = ProcessInfo(row.getLong(0), row.getLong(1), row.getString(2)) }
      return processes
    }

    /** Threads with their slice tracks; each thread's time is also added to its process. */
    internal fun parseThreads(
      result: QueryEngine.Result,
      trackRows: QueryEngine.Result,
      processes: Map<Long, ProcessInfo>,
    ): Map<Long, ThreadInfo> {
      // Grouped by utid, each thread's tracks in track id order; the ThreadTrackInfo arguments
      // take the query columns in the order 0, 3, 2, then 4.
      val tracksByUtid = mutableMapOf<Long, MutableList<ThreadTrackInfo>>()
      trackRows.forEachRow { _, row ->
        tracksByUtid.getOrPut(row.getLong(1)) { mutableListOf() }
          .add(ThreadTrackInfo(row.getLong(0), row.getInt(3), row.getString(2), false, row.getLong(4)))
      }
      val threads = LinkedHashMap<Long, ThreadInfo>()
      result.forEachRow { _, row ->
        val utid = row.getLong(0)
        val upid = row.getLong(1)
        val tid = row.getLong(2)
        val name = row.getString(3)
        val durNs = row.getLong(5)
        val process = processes[upid]
        // is_main_thread equal to 1 settles the role at once; otherwise ThreadRole.of decides from
        // the tid, the process pid (null when the upid matches no process) and the name.
        val role = if (row.getLong(4) == 1L) ThreadRole.MAIN else ThreadRole.of(tid, process?.pid, name)
        // A thread with no slice track still gets an entry, with an empty track list.
        threads[utid] = ThreadInfo(utid, upid, tid, name, role, durNs, tracksByUtid[utid] ?: emptyList())
        // Only threads whose upid matches a loaded process add their scheduled time to it.
        process?.addThread(utid, durNs)
      }
      return threads
    }

    /** Process tracks by process, those of one name stacked as the layers of one [AsyncInfo]. */
    internal fun parseAsyncs(result: QueryEngine.Result): Map<Long, List<AsyncInfo>> {
      // Linked so processes keep the query's order, and names inside a process keep the order in
      // which they first appear.
      val layersByProcessAndName = LinkedHashMap<Pair<Long, String>, MutableList<AsyncInfo.Layer>>()
      val nextOffset = mutableMapOf<Pair<Long, String>, Int>()
      result.forEachRow { _, row ->
        val key = row.getLong(1) to row.getString(2)
        // Each layer starts at the depth where the previous layer of the same name ended. Example:
        // tracks 7 and 9, both named binder in one process, with depth counts 2 and 3, get offsets
        // 0 and 2, and a third would start at 5.
        val offset = nextOffset[key] ?: 0
        layersByProcessAndName.getOrPut(key) { mutableListOf() }.add(AsyncInfo.Layer(row.getLong(0), offset))
        nextOffset[key] = offset + row.getInt(3)
      }
      // groupBy keeps the order in which processes first appear, and each process's list keeps its
      // names' order.
      return layersByProcessAndName.entries
        .map { (key, layers) -> AsyncInfo(key.first, key.second, layers) }
        .groupBy { it.upid }
    }

    internal fun parseCpus(result: QueryEngine.Result): CpuInfo {
      val cpus = mutableListOf<CpuInfo.Cpu>()
      // Each CPU gets its row index i next to its id; they differ when ids have gaps, so ids 0 and
      // 2 get indexes 0 and 1.
      result.forEachRow { i, row ->
        val cluster = row.getLong(1)
        // The query's -1, for a CPU without a cluster, becomes an empty cluster string; any other
        // cluster id is kept as its decimal text.
        cpus.add(CpuInfo.Cpu(row.getInt(0), i, if (cluster < 0) "" else cluster.toString()))
      }
      return CpuInfo(cpus)
    }

    internal fun parseCounters(result: QueryEngine.Result): Map<Long, CounterInfo> {
      val counters = LinkedHashMap<Long, CounterInfo>()
      result.forEachRow { _, row ->
        val upid = if (row.isNull(2)) 0 else row.getLong(2)
        val type = if (row.isNull(2)) CounterInfo.Type.Global else CounterInfo.Type.Process
        counters[row.getLong(0)] =
          CounterInfo(
            id = row.getLong(0),
            type = type,
            upid = upid,
            name = row.getString(1),
            description = row.getString(3),
            unit = Units.unitFromString(row.getString(4), type),
            sampleCount = row.getLong(5),
            minimum = row.getDouble(6),
            maximum = row.getDouble(7),
            average = row.getDouble(8),
            expectedTrackAverageIntervalNs = row.getLong(9),
          )
      }
      return counters
    }
  }
}
