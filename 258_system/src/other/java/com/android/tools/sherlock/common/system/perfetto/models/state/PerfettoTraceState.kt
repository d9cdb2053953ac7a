package com.android.tools.sherlock.common.system.perfetto.models.state

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.HighPrecisionTime
import com.android.tools.sherlock.common.system.perfetto.HighPrecisionTimeSpan
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.CpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.ProcessInfo
import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.perfetto.models.TraceMetadata
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection.Kind
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection.Selections
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track.DataRequest
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackConfig
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.FlowEndpoint
import com.android.tools.sherlock.common.system.perfetto.models.tracks.vsync.VSync
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.Events
import com.android.tools.sherlock.common.system.utils.ListenableFutureExtensions
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PinnedPanels
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.ScrollablePanel
import com.google.common.collect.HashMultimap
import com.google.common.math.DoubleMath
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.intellij.openapi.diagnostic.Logger
import java.math.RoundingMode
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting

/**
 * Maintains the UI state of a trace view backed by trace data, allowing all panels to share the
 * state. Components that modify the state like user input are also managed by this class.
 */
class PerfettoTraceState(
  @field:VisibleForTesting val data: PerfettoModel.Data
) : ScrollablePanel.HorizontalScrollState {
  private val LOG = Logger.getInstance(PerfettoTraceState::class.java.name)

  interface Listener : Events.Listener {
    fun onUiStateInitialized() {}

    fun onVisibleAreaChanged() {}

    fun onSelectionChanged(selection: Selections?) {}

    fun onNavigationRequested(sourceTrackId: Long, targetSlice: FlowEndpoint) {}

    /** Called when the layout changes. */
    fun onLayoutChanged(expandedPanel: Panel? = null) {}

    /** Called when SQL query results are added or removed. */
    fun onSqlResultsChanged() {}
  }

  private val listeners = Events.newListenerCollection(
    Listener::class.java,
  )
  fun addListener(listener: Listener) {
    listeners.addListener(listener)
  }
  fun removeListener(listener: Listener) {
    listeners.removeListener(listener)
  }

  val pinnedPanels = PinnedPanels()

  val pinnedPanelsState = PinnedPanelsState()
  val searchState = TraceSearchState()
  /**
   * Enabled only when the trace has vsync data. Visibility changes are reported as a visible-area
   * change.
   */
  val vsyncHighlightsState = VsyncHighlightsState(data.vsync != null).apply {
    addListener(object : VsyncHighlightsState.Listener {
      override fun onVisibilityChanged(visible: Boolean) {
        listeners.fire().onVisibleAreaChanged()
      }
    })
  }
  /**
   * Maps upid to utid; several threads per process may be selected.
   */
  val selectedThreads = HashMultimap.create<Long, Long>()

  /** Return the most recent selections (if any) [setSelections] was called with. */
  var selections: Selections? = null
    private set

  /**
   * Returns if the current selection is an area selection. This is important because we want to
   * distinguish between a single-entry selection and no selection and determine if adding new
   * selections should replace or add to the selection.
   */
  var isAreaSelection = false
    private set
  private val _selectionFlow = MutableStateFlow<Selections?>(null)
  val selectionFlow: StateFlow<Selections?> = _selectionFlow.asStateFlow()
  private val sqlResultsLock = Any()

  /**
   * The list is only replaced, never changed in place, under sqlResultsLock; readers use it
   * without the lock.
   */
  @Volatile
  var activeSqlResults: List<SqlQueryResultTabState> = emptyList()
    private set
  private val sqlResultCounter = AtomicInteger(0)
  /**
   * The counter starts at 0, so the first title is "SQL Result #1". Numbers are never reused after
   * tabs are removed.
   */
  fun generateNextSqlResultTitle(): String =
    "SQL Result #${sqlResultCounter.incrementAndGet()}"

  fun addOrUpdateSqlResultTab(tab: SqlQueryResultTabState) {
    synchronized(sqlResultsLock) {
      // Any tab with the same id is removed and the new one appended, so updated tabs move to the
      // end; only the last MAX_ACTIVE_SQL_RESULT_TABS are kept, dropping the oldest. Listeners
      // fire outside the lock.
      activeSqlResults =
        (activeSqlResults.filterNot { it.id == tab.id } + tab)
          .takeLast(MAX_ACTIVE_SQL_RESULT_TABS)
    }
    listeners.fire().onSqlResultsChanged()
  }

  fun removeSqlResultTab(id: String) {
    val removed = synchronized(sqlResultsLock) {
      val initialSize = activeSqlResults.size
      val filtered = activeSqlResults.filter { it.id != id }
      if (filtered.size != initialSize) {
        activeSqlResults = filtered
        true
      } else {
        false
      }
    }
    // Listeners fire only when a tab with that id existed.
    if (removed) {
      listeners.fire().onSqlResultsChanged()
    }
  }
  private val lastSelectionUpdateId = AtomicInteger(0)
  /**
   * Holds the update id of the latest area request; -1 never matches because the counter only
   * grows from 0. The area request stays pending until any later update bumps
   * lastSelectionUpdateId.
   */
  private var areaSelectionUpdateId = -1

  private val isAreaSelectionPending: Boolean
    get() = areaSelectionUpdateId == lastSelectionUpdateId.get()

  private val addingReplacesSelection: Boolean
    get() = selections == null || isAreaSelection || isAreaSelectionPending

  val qe: QueryEngine
    get() = data.qe

  val tracks: TrackConfig
    get() = data.tracks

  val traceMetadata: TraceMetadata
    get() = data.traceMetadata

  val processes: List<ProcessInfo>
    get() = data.processes.values.toList()

  val cpuInfo: CpuInfo
    get() = data.cpuInfo

  var isShowingRawTimeline: Boolean = false
    private set

  val traceTime: TimeSpan
    get() = if (isShowingRawTimeline) data.rawTraceTime else data.traceTime

  val rawTraceTime: TimeSpan
    get() = data.rawTraceTime

  val hasOutliers: Boolean
    get() = data.hasOutliers

  fun setShowRawTimeline(showRaw: Boolean): Boolean {
    // Returns false and fires nothing when the mode is unchanged.
    if (isShowingRawTimeline == showRaw) return false
    isShowingRawTimeline = showRaw
    val targetSpan = if (isShowingRawTimeline) rawTraceTime else data.traceTime
    // Before the first layout, the fields are set directly to skip updateUiState, whose width
    // check would throw.
    if (width > 0) {
      setVisibleTime(targetSpan)
    } else {
      visibleTimeSpan = HighPrecisionTimeSpan.fromTimeSpan(targetSpan)
      visibleTime = targetSpan
      listeners.fire().onVisibleAreaChanged()
    }
    return true
  }

  fun getThreadInfo(id: Long): ThreadInfo? = data.threads[id]

  fun getProcessInfo(id: Long): ProcessInfo? = data.processes[id]

  val vsync: VSync?
    get() = data.vsync

  fun clearSelectedThreads() {
    selectedThreads.clear()
  }

  fun setSelectedThread(threadInfo: ThreadInfo) {
    clearSelectedThreads()
    selectedThreads.put(threadInfo.upid, threadInfo.utid)
  }

  fun addSelectedThread(threadInfo: ThreadInfo) {
    selectedThreads.put(threadInfo.upid, threadInfo.utid)
  }

  /**
   * Returns the selection for a specific [Kind], or an empty selection when there is no selection,
   * an area selection or a pending area selection.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T : Selection<T>> getSelection(type: Kind): T = if (selections == null ||
    isAreaSelection ||
    isAreaSelectionPending
  ) Selection.emptySelection<T>() as T
  else selections!!.getSelection(type) as T

  // Default to showing the whole trace.
  var visibleTimeSpan = HighPrecisionTimeSpan.fromTimeSpan(traceTime)
    private set
  /**
   * Stays 0 until updateUiState first runs, and is 1.0 whenever the visible duration is not
   * positive.
   */
  var nanosPerPx = 0.0
    private set
  var visibleTime: TimeSpan = traceTime
    private set

  @VisibleForTesting
  var samplingIntervalNs: Long = 1

  var width = 0.0
    set(value) {
      // Widths below MIN_WIDTH are raised to it, and the UI state is recomputed only on a real
      // change.
      val newWidth = max(value, MIN_WIDTH)
      if (width != newWidth) {
        field = newWidth
        updateUiState()
      }
    }

  override fun getVisibleRange(): TimeSpan {
    return visibleTime
  }

  override fun getTotalRange(): TimeSpan {
    return traceTime
  }

  override fun scrollToTime(timeNs: Long): Boolean {
    val newStart = HighPrecisionTime(timeNs, 0.0)
    // Keeps the current duration; setVisibleTimeSpan clamps the new start into the trace.
    return setVisibleTimeSpan(HighPrecisionTimeSpan(newStart, visibleDurationNs))
  }

  override fun panVisibleTime(deltaPx: Double): Boolean {
    val deltaNs = deltaPx * nanosPerPx
    return setVisibleTimeSpan(visibleTimeSpan.translate(deltaNs))
  }

  fun notifyLayoutChanged(expandedPanel: Panel? = null) {
    listeners.fire().onLayoutChanged(expandedPanel)
  }

  /**
   * Calls [callback] with the result of [future] on the UI thread once the future completes.
   * Failures are logged.
   */
  fun <T> thenOnUiThread(future: ListenableFuture<T>, callback: Consumer<T>) {
    ListenableFutureExtensions.listen(
      future,
      object : ListenableFutureExtensions.Callback<T> {
        override fun onSuccess(result: T) {
          callback.accept(result)
        }

        override fun onFailure(t: Throwable) {
          LOG.warn(t)
        }
      },
    )
  }

  fun onUiRendered() {
    updateUiState()

    // Applies the model's preferred range only while the view still shows the whole processed
    // trace, so a range the user already chose is kept.
    if (!isShowingRawTimeline && visibleTime == data.traceTime && visibleTime != data.visibleTime) {
      setVisibleTime(data.visibleTime)
    }

    listeners.fire().onUiStateInitialized()
  }

  /** The distance from the start of the trace time range to the visible start. */
  val visibleOffsetNs: Double
    get() = visibleTimeSpan.start.integral - traceTime.startNs + visibleTimeSpan.start.fractional

  /** Visible time span duration maintaining sub-ns precision. */
  val visibleDurationNs: Double
    get() = visibleTimeSpan.durationNs

  /** Convert an absolute time to pixel coordinate on the current view. */
  fun timeToPx(timeNs: Long): Double {
    // The Long parts are subtracted first so large absolute timestamps keep ns precision before
    // becoming a Double.
    val timeOffset = timeNs - visibleTimeSpan.start.integral - visibleTimeSpan.start.fractional
    return timeOffset / nanosPerPx
  }

  /** Convert a pixel coordinate to the absolute nanosecond time on the current view. */
  fun pxToTime(px: Double): Long {
    // The fractional start is added before rounding, so the result is rounded once.
    val timeOffset = px * nanosPerPx + visibleTimeSpan.start.fractional
    return visibleTimeSpan.start.integral + timeOffset.roundToLong()
  }

  /**
   * Iterates multiples of [stepNs] that fall within the currently visible time range,
   * calling [action] for each with the absolute timestamp and its x pixel coordinate.
   */
  inline fun forEachVisibleGridTick(stepNs: Long, contentWidth: Double, action: (timeNs: Long, xPos: Double) -> Unit) {
    val startOffsetNs = visibleTimeSpan.start.integral - traceTime.startNs
    val durNs = ceil(visibleTimeSpan.start.fractional + visibleDurationNs).toLong()

    // One step before and after the visible range are included so partly visible labels are drawn;
    // k is clamped at 0 so no tick comes before the trace start. E.g. offset 250, duration 100,
    // step 100 gives k 1..4. stepNs must be positive.
    val kStart = maxOf(0L, Math.floorDiv(startOffsetNs, stepNs) - 1)
    val kEnd = Math.floorDiv(startOffsetNs + durNs, stepNs) + 1

    for (k in kStart..kEnd) {
      val timeNs = traceTime.startNs + k * stepNs
      val rawXPos = timeToPx(timeNs)

      // Break early if we reach the right edge
      if (floor(rawXPos) > contentWidth) break

      action(timeNs, rawXPos)
    }
  }

  /** Convert a time offset to a pixel offset. */
  fun durationToDeltaPx(durationNs: Long): Double {
    return durationNs / nanosPerPx
  }

  /** Convert a time offset to a pixel offset. */
  fun durationToDeltaPx(durationNs: Double): Double {
    return durationNs / nanosPerPx
  }

  /** Convert a pixel offset to a time offset. */
  fun deltaPxToDuration(px: Double): Long {
    return (px * nanosPerPx).roundToLong()
  }

  /**
   * @return a [DataRequest] to fetch events in the currently visible time range.
   */
  fun toRequest(): DataRequest {
    return DataRequest(visibleTime, samplingIntervalNs)
  }

  fun setVisibleTimeSpan(timeSpan: HighPrecisionTimeSpan): Boolean {
    // The span is clamped to the trace range, and listeners are notified only if the
    // high-precision or the integer span changed.
    val boundedSpan = timeSpan.fitWithin(traceTime)
    val newVisibleTime = boundedSpan.toTimeSpan(traceTime)
    // Nothing to do.
    if (visibleTimeSpan == boundedSpan && visibleTime == newVisibleTime) {
      return false
    }
    visibleTimeSpan = boundedSpan
    visibleTime = newVisibleTime
    updateUiState()

    listeners.fire().onVisibleAreaChanged()
    return true
  }

  /**
   * Sets the visible range to start [offsetNs] after the start of the trace and last [durationNs].
   */
  fun setVisibleTime(offsetNs: Double, durationNs: Double): Boolean {
    val startHp = HighPrecisionTime(traceTime.startNs, 0.0).add(offsetNs)
    return setVisibleTimeSpan(HighPrecisionTimeSpan(startHp, durationNs))
  }

  override fun setVisibleTime(visibleTime: TimeSpan): Boolean {
    val bounded = visibleTime.boundedBy(traceTime)
    return setVisibleTimeSpan(HighPrecisionTimeSpan.fromTimeSpan(bounded))
  }

  /** Notifies listeners that navigation to [targetSlice] was requested. */
  fun requestNavigationToSlice(sourceTrackId: Long, targetSlice: FlowEndpoint) {
    listeners.fire().onNavigationRequested(sourceTrackId, targetSlice)
  }

  /**
   * Zoom in/out around a cursor in view coordinates.
   *
   * @param cursorXPos  The x-position of the cursor in pixel coordinates.
   * @param zoomFactor  Factor the visible duration is scaled by. Must be > 0.
   */
  override fun zoom(cursorXPos: Double, zoomFactor: Double): Boolean {
    // NaN, infinite, zero and negative factors are ignored.
    if (!zoomFactor.isFinite() || zoomFactor <= 0) return false

    val curSpanDurNs = visibleTimeSpan.durationNs

    // If we're zooming in and the current span is already at the minimum, there is nothing to do.
    if (zoomFactor < 1.0 && curSpanDurNs <= MAX_ZOOM_SPAN.inWholeNanoseconds) return false

    // Calculate the position [0..1] in the requested time span for the given cursorXPos.
    val centerRatio =
      if (width > 0) (cursorXPos - 280.0).coerceIn(0.0, width) / width else 0.5

    val scaledSpan =
      visibleTimeSpan.scale(zoomFactor, centerRatio, MAX_ZOOM_SPAN.inWholeNanoseconds)
    return setVisibleTimeSpan(scaledSpan)
  }

  /** Deselect all items without changing the visible range. */
  fun resetSelections(): Boolean {
    val hasDeselection =
      selections != null || selectedThreads.size() > 0 || isAreaSelectionPending

    if (hasDeselection) {
      // Reset selection state and notify all listeners that the selection has changed.
      setSelections(null as Selections?, false)
    } else {
      // Invalidate any pending selection updates.
      lastSelectionUpdateId.incrementAndGet()
    }
    return hasDeselection
  }

  fun addSelection(type: Kind, futureSel: ListenableFuture<out Selection<*>>) {
    val replaces = addingReplacesSelection

    // The replace/append choice is captured before the id is bumped, because bumping it ends a
    // pending area selection and would make a later check append to it.
    val myId = lastSelectionUpdateId.incrementAndGet()
    thenOnUiThread(futureSel) { newSelection: Selection<*> ->
      if (lastSelectionUpdateId.get() == myId) {
        if (replaces) {
          setSelections(type, newSelection)
        } else {
          addSelection(type, newSelection)
        }
      }
    }
  }

  fun addSelection(type: Kind, newSelection: Selection<*>) {
    if (addingReplacesSelection) {
      setSelections(type, newSelection)
    } else {
      // Non-null here because addingReplacesSelection is false only when selections is set. The
      // selection is changed in place, then listeners are notified.
      selections!!.addSelection(type, newSelection)
      notifySelectionChanged()
    }
  }

  fun setSelections(type: Kind, futureSel: ListenableFuture<out Selection<*>>) {
    val myId = lastSelectionUpdateId.incrementAndGet()
    thenOnUiThread(futureSel) { newSelection: Selection<*> ->
      if (lastSelectionUpdateId.get() == myId) {
        setSelections(Selections(type, newSelection))
      }
    }
  }

  fun setSelections(type: Kind, selection: Selection<*>) {
    setSelections(Selections(type, selection))
  }

  fun setSelections(futureSel: ListenableFuture<Selections>, isAreaSelection: Boolean = false) {
    val myId = lastSelectionUpdateId.incrementAndGet()
    var future: ListenableFuture<Selections>
    if (isAreaSelection) {
      // Failures are turned into an empty selection so the callback still runs and the area
      // request leaves the pending state; otherwise thenOnUiThread would only log it.
      areaSelectionUpdateId = myId
      // Catch the exception and return an empty selection if there's a failure.
      future =
        Futures.catching(
          futureSel,
          Exception::class.java,
          { Selections(TreeMap()) },
          MoreExecutors.directExecutor(),
        )!!
    } else {
      future = futureSel
    }
    thenOnUiThread(future) { newSelection: Selections ->
      if (lastSelectionUpdateId.get() == myId) {
        setSelections(newSelection, isAreaSelection)
      }
    }
  }

  @VisibleForTesting
  internal fun setSelections(selections: Selections?, isAreaSelection: Boolean = false) {
    // Every direct set bumps the id, so in-flight future callbacks from earlier requests are
    // dropped and any pending area selection ends.
    lastSelectionUpdateId.incrementAndGet()
    this.selections = selections
    this.isAreaSelection = isAreaSelection
    // An empty or missing CPU selection clears the thread selection as well.
    if (selections == null || selections.getSelection(Kind.cpu).isEmpty) {
      // CPU selection clears thread selection.
      this.clearSelectedThreads()
    }
    notifySelectionChanged()
  }

  private fun notifySelectionChanged() {
    // The flow receives selections?.clone(), not the live object that addSelection changes in
    // place.
    _selectionFlow.value = selections?.clone()
    listeners.fire().onSelectionChanged(selections)
  }

  private fun updateUiState() {
    // Width is 0 until first assigned and at least MIN_WIDTH afterwards, so any visible-range
    // change before the first layout fails here.
    check(width > 0) { "Width cannot be zero when updating UI state." }
    // Fall back to 1 ns per pixel when the visible duration is not positive.
    this.nanosPerPx = (this.visibleDurationNs / this.width).takeIf { it > 0 } ?: 1.0

    // Because of rounding performed below we need to ensure that the nanos per pixel don't go below 1ns (which is the
    // smallest we can readjust the visible range too).
    if (nanosPerPx < 1) {
      samplingIntervalNs = 1
    } else {
      // Round down to the largest power of 2 that doesn't exceed nanosPerPx, so that sampling can
      // work with shifts instead of divisions.
      samplingIntervalNs = 1L shl DoubleMath.log2(nanosPerPx, RoundingMode.FLOOR)
    }
  }

  companion object {
    /**
     * Zooming in stops once the visible duration is at or below this many nanoseconds.
     */
    val MAX_ZOOM_SPAN: Duration = 10.toDuration(DurationUnit.NANOSECONDS) // 10ns

    /** Minimum width of the view in pixels. */
    private const val MIN_WIDTH = 32.0

    private const val MAX_ACTIVE_SQL_RESULT_TABS = 6

    /** Compute nice step size for given range; range = 43, num_steps = 4 => 10 */
    fun getGridStepSize(rangeNs: Long, desiredSteps: Double): Long {
      val bestRangeNs = max(1.0, rangeNs.toDouble())
      val goodStepInterval = max(1.0, desiredSteps)
      // The start step is the power of ten just under range / steps, e.g. range 43 and 4 steps
      // give 10. Range and step count are raised to at least 1 first.
      val initialStepNs = 10.0.pow(floor(log10(bestRangeNs / goodStepInterval)))

      var resultNs = initialStepNs
      var min = abs(bestRangeNs / initialStepNs - goodStepInterval)
      // Picks whichever of 1x, 2x, 5x or 10x the base gives a step count closest to the desired
      // one. E.g. range 1000 and 3 steps: base 100 gives 10 steps, 200 gives 5, 500 gives 2 and
      // 1000 gives 1, so 500 wins.
      for (step in arrayOf(2, 5, 10)) {
        val stepNs = step * initialStepNs
        val delta = abs(bestRangeNs / stepNs - goodStepInterval)
        if (delta < min) {
          min = delta
          resultNs = stepNs
        }
      }

      // The step is never below 1 ns.
      return max(1, resultNs.roundToLong())
    }
  }
}
