package com.android.tools.sherlock.common.system.perfetto.models.state

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.HighPrecisionTimeSpan
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.CpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.ProcessInfo
import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.perfetto.models.TraceMetadata
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection.Selections
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track.DataRequest
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackConfig
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.FlowEndpoint
import com.android.tools.sherlock.common.system.perfetto.models.tracks.vsync.VSync
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.Events
import com.android.tools.sherlock.common.system.utils.ListenableFutureExtensions
import com.android.tools.sherlock.common.system.utils.ListenableFutureExtensions.listen
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PinnedPanels
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.ScrollablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.HorizontalScrollModel
import com.android.tools.sherlock.common.system.views.utils.DefaultFrameScheduler
import com.android.tools.sherlock.common.system.views.utils.FrameScheduler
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
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting

/**
 * The single source of truth for a Perfetto UI instance.
 *
 * This state model encompasses everything from raw data to UI visuals (selections, zoom levels),
 * interaction states (searching, pinning), and navigation.
 *
 * @see PerfettoModel for the raw data model.
 */
class PerfettoTraceState(
  @field:VisibleForTesting val data: PerfettoModel.Data,
  timeSource: TimeSource = TimeSource.Monotonic,
  scheduler: FrameScheduler = DefaultFrameScheduler(),
) : ScrollablePanel.HorizontalScrollState {

  private val LOG = Logger.getInstance(PerfettoTraceState::class.java.name)

  private val listeners = Events.newListenerCollection(Listener::class.java)

  val pinnedPanels = PinnedPanels()
  val pinnedPanelsState = PinnedPanelsState()
  val searchState = TraceSearchState()
  val vsyncHighlightsState: VsyncHighlightsState =
    VsyncHighlightsState(hasVsyncs = data.vsync != null).apply {
      // A change in vsync highlight visibility is reported as a visible-area change so views
      // repaint.
      addListener(
        object : VsyncHighlightsState.Listener {
          override fun onVisibilityChanged(visible: Boolean) {
            listeners.fire().onVisibleAreaChanged()
          }

          override fun onFailure(t: Throwable) {
            super.onFailure(t)
          }
        }
      )
    }

  /** Map of selected Android Process threads. */
  val selectedThreads: HashMultimap<Long, Long> = HashMultimap.create()

  /** Current trace selections (CPU, Slices, Logs, etc.). Null if nothing is selected. */
  var selections: Selections? = null
    private set

  /** True if the current [selections] represent a time-based area selection. */
  var isAreaSelection = false
    private set

  private val _selectionFlow = MutableStateFlow<Selections?>(null)

  /** A flow that emits whenever trace selections change. */
  val selectionFlow: StateFlow<Selections?> = _selectionFlow.asStateFlow()

  // List of results from SQL queries that are currently active.
  @Volatile
  private var _activeSqlResults: List<SqlQueryResultTabState> = emptyList()
  private val sqlResultsLock = Any()
  val activeSqlResults: List<SqlQueryResultTabState>
    get() = _activeSqlResults

  /** Auto-incrementing counter for naming new SQL result tabs. */
  private val sqlResultCounter = AtomicInteger(0)

  /** Generates a unique title for a new SQL query result. */
  fun generateNextSqlResultTitle(): String {
    // The counter starts at 0, so the first title is "SQL Result #1". Numbers are never reused
    // after tabs are removed.
    return "SQL Result #${sqlResultCounter.incrementAndGet()}"
  }

  /**
   * Updates an existing SQL result tab, or adds a new one to the active list.
   *
   * If the ID already exists in [activeSqlResults], the old entry is removed and the updated one is
   * added to the end. If it's a new ID, it is added to the end. Older results are evicted using a
   * FIFO strategy if the maximum active tab limit is exceeded.
   *
   * @param tab The [SqlQueryResultTabState] to add or update.
   */
  fun addOrUpdateSqlResultTab(tab: SqlQueryResultTabState) {
    // The list is copy-on-write under the lock, so readers of the volatile field always see a
    // complete list. Re-adding an existing id moves it to the end. A seventh distinct tab evicts
    // the oldest. Listeners are fired outside the lock.
    synchronized(sqlResultsLock) {
      // 1. Remove the existing entry if an ID match is found.
      val baseList = _activeSqlResults.filterNot { it.id == tab.id }

      // 2. Append the new/updated entry to the end.
      val updatedList = baseList + tab

      // 3. Enforce limit using O(N) takeLast.
      _activeSqlResults = updatedList.takeLast(MAX_ACTIVE_SQL_RESULT_TABS)
    }
    // 4. Notify listeners of the change.
    listeners.fire().onSqlResultsChanged()
  }

  /**
   * Removes a previously open SQL result tab from the active list.
   *
   * @param id The ID of the tab to remove.
   */
  fun removeSqlResultTab(id: String) {
    // Listeners are notified only if an entry with this id was actually removed. An unknown id is
    // a no-op.
    val removed =
      synchronized(sqlResultsLock) {
        val initialSize = _activeSqlResults.size
        val updatedList = _activeSqlResults.filterNot { it.id == id }
        if (updatedList.size != initialSize) {
          _activeSqlResults = updatedList
          true
        } else {
          false
        }
      }
    if (removed) {
      listeners.fire().onSqlResultsChanged()
    }
  }

  /**
   * Thread-safe sequence counter for selection updates. Ensures only the latest requested
   * selection's async result updates the state.
   */
  private val lastSelectionUpdateId = AtomicInteger(0)

  /**
   * The [lastSelectionUpdateId] value for which the current area selection request began.
   * Used to guard against race conditions between area and click selections.
   */
  private var areaSelectionUpdateId = -1

  /** True if the UI is currently displaying the entire raw timeline instead of the cropped range. */
  var isShowingRawTimeline: Boolean = false
    private set

  private val horizontalScroll =
    HorizontalScrollModel(
      traceTimeProvider = { traceTime },
      widthProvider = { width },
      nanosPerPxProvider = { nanosPerPx },
      timeSource = timeSource,
      scheduler = scheduler,
      isUiInitializedProvider = ::isUiInitialized,
      onVisibleRangeChanged = {
        // Methods like setVisibleTime are called before the model is initialized with width.
        if (width > 0) {
          updateUiState()
        }
        listeners.fire().onVisibleAreaChanged()
      },
    )

  /** The sampling resolution in nanoseconds used for data requests. */
  @VisibleForTesting
  var samplingIntervalNs: Long = 1L

  /** Interface for listening to state changes in [PerfettoTraceState]. */
  interface Listener : Events.Listener {
    /** Called once the first scroll/zoom pass has completed and the UI is ready. */
    fun onUiStateInitialized() {}

    /** Called when the visible horizontal time span changes. */
    fun onVisibleAreaChanged() {}

    /** Called when trace selections change. */
    fun onSelectionChanged(selection: Selections?) {}

    /** Called when the user clicks a navigation link within the trace. */
    fun onNavigationRequested(sourceTrackId: Long, targetSlice: FlowEndpoint) {}

    /**
     * Called when significant layout changes occur (e.g. adding/pinning panels, pinned panels
     * collapse state, or the expanded panel changes).
     */
    fun onLayoutChanged(expandedPanel: Panel? = null) {}

    /**
     * Called when the provider acts as if the perfetto UI was reloaded, such as clearing
     * selections, loading new data, etc.
     */
    fun onDirectViewChange() {}

    /** Called when the list of active SQL query result tabs changes. */
    fun onSqlResultsChanged() {}
  }

  /**
   * The time span the UI can display: the raw trace span while [isShowingRawTimeline] is set,
   * otherwise the cropped span provided by [data.traceTime].
   */
  val traceTime: TimeSpan
    get() = if (isShowingRawTimeline) data.rawTraceTime else data.traceTime

  /** Static bounds derived by the entire timeline, without concept of selected range. */
  val rawTraceTime: TimeSpan
    get() = data.rawTraceTime

  /** True if the trace data contains timing outliers relative to the main trace body. */
  val hasOutliers: Boolean
    get() = data.hasOutliers

  val vsync: VSync?
    get() = data.vsync

  /** The current horizontal visible bound, measured as start offset and duration in nanoseconds. */
  val visibleTimeSpan: HighPrecisionTimeSpan
    get() = horizontalScroll.visibleTimeSpan

  /** The current visible window measured as start offset in nanoseconds. */
  val visibleOffsetNs: Double
    get() = visibleTimeSpan.start.integral - traceTime.startNs + visibleTimeSpan.start.fractional

  /** The current visible window duration in nanoseconds. */
  val visibleDurationNs: Double
    get() = visibleTimeSpan.durationNs

  /**
   * The current visible time window represented by the UI, rounded to integer nanoseconds.
   *
   * The visible window can be altered by scrolling, zooming, or scrolling to selected objects.
   */
  val visibleTime: TimeSpan
    get() = horizontalScroll.visibleRange

  /** The target visible horizontal bound for an ongoing smooth scroll, if any. */
  val destinationVisibleTime: TimeSpan
    get() = horizontalScroll.destination

  // If true, any new selection will replace an existing selection.
  private val addingReplacesSelection: Boolean
    get() = selections == null || isAreaSelection || isAreaSelectionPending

  /**
   * The current visible horizontal range. Alias for [visibleTime] required by [ScrollablePanel].
   */
  override val visibleRange: TimeSpan
    get() = horizontalScroll.visibleRange

  /** The total horizontal span containable by the UI. Alias for [traceTime]. */
  override val totalRange: TimeSpan
    get() = traceTime

  /**
   * Returns true if the current selections are pending async data loading and are meant to be an
   * "area" selection.
   */
  private val isAreaSelectionPending: Boolean
    get() = areaSelectionUpdateId == lastSelectionUpdateId.get()

  fun addListener(listener: Listener) {
    listeners.addListener(listener)
  }

  fun removeListener(listener: Listener) {
    listeners.removeListener(listener)
  }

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

  /** Sets whether to display the raw full trace timeline. Returns true if the state changed. */
  fun setShowRawTimeline(showRaw: Boolean): Boolean {
    // Returning early on no change keeps the current zoom instead of resetting it to the full
    // span.
    if (isShowingRawTimeline == showRaw) return false
    isShowingRawTimeline = showRaw
    val targetSpan = if (showRaw) rawTraceTime else data.traceTime
    setVisibleTime(targetSpan)
    return true
  }

  /** Returns the [ThreadInfo] for the given utid, or null if not found. */
  fun getThreadInfo(id: Long): ThreadInfo? = data.threads[id]

  /** Returns the [ProcessInfo] for the given upid, or null if not found. */
  fun getProcessInfo(id: Long): ProcessInfo? = data.processes[id]

  /**
   * Returns the selected entities of a certain Kind, if they exist. Otherwise, returns an empty
   * [Selection].
   */
  fun <T : Selection<T>> getSelection(type: Selection.Kind): T {
    // While an area selection is shown or pending, per-kind lookups return an empty selection
    // instead of the area's contents.
    if (selections != null && !isAreaSelection && !isAreaSelectionPending) {
      return selections!!.getSelection(type)
    }
    return Selection.emptySelection()
  }

  /** Horizontally scrolls to show an absolute trace time offset. */
  override fun scrollToTime(timeNs: Long): Boolean = horizontalScroll.scrollToTime(timeNs)

  /** Horizontally pans the current visible time range by the given delta in pixels. */
  override fun panVisibleTime(deltaPx: Double): Boolean = horizontalScroll.panVisibleTime(deltaPx)

  /** Notify listeners that the UI layout has been updated */
  fun notifyLayoutChanged(expandedPanel: Panel? = null) {
    listeners.fire().onLayoutChanged(expandedPanel)
  }

  /** Notify listeners that the UI provider has reloaded a new state directly. */
  fun notifyDirectViewChange() {
    listeners.fire().onDirectViewChange()
  }

  /** Executes a callback on the UI thread when the future completes successfully. */
  fun <T> thenOnUiThread(future: ListenableFuture<T>, callback: Consumer<T>) {
    // On failure the callback never runs and the error is only logged, so pending selection
    // requests simply never land.
    future.listen(
      object : ListenableFutureExtensions.Callback<T> {
        override fun onSuccess(result: T) {
          javax.swing.SwingUtilities.invokeLater { callback.accept(result) }
        }

        override fun onFailure(t: Throwable) {
          LOG.warn(t)
        }
      }
    )
  }

  /** Finalizes the UI state initialization once the UI has been rendered. */
  fun onUiRendered() {
    // This requires width to have been set already; otherwise the check in updateUiState throws.
    updateUiState()

    // If we are in the default zoomed-in mode, synchronize with the model's initial visibleTime.
    if (
      !isShowingRawTimeline && visibleTime == data.traceTime && visibleTime != data.visibleTime
    ) {
      // This applies the model's initial window only while the view still shows the whole cropped
      // span, so a range set earlier by a scroll or selection is kept.
      setVisibleTime(data.visibleTime)
    }

    // This is set after the initial setVisibleTime call, so the scroll model still sees the UI as
    // uninitialized during that call.
    isUiInitialized = true
    listeners.fire().onUiStateInitialized()
  }

  var isUiInitialized: Boolean = false
    private set

  var width: Double = 0.0
    set(value) {
      // Widths below MIN_WIDTH are raised to it. The UI state is recomputed only when the clamped
      // width actually changes.
      val newWidth = max(value, MIN_WIDTH)
      if (field != newWidth) {
        field = newWidth
        updateUiState()
      }
    }

  var nanosPerPx: Double = 0.0
    private set

  /** Returns the X pixel position of the given absolute [timeNs]. */
  fun timeToPx(timeNs: Long): Double {
    // The fractional start is subtracted separately to keep sub-nanosecond precision. For example,
    // start 1000.5 at 2 ns/px maps time 1010 to 4.75 px.
    val timeOffset = timeNs - visibleTimeSpan.start.integral - visibleTimeSpan.start.fractional
    return timeOffset / nanosPerPx
  }

  /** Returns the absolute time in nanoseconds for the given X pixel [px]. */
  fun pxToTime(px: Double): Long {
    // This mirrors timeToPx: 4.75 px gives 1000 + round(9.5 + 0.5) = 1010 ns.
    val timeOffset = px * nanosPerPx + visibleTimeSpan.start.fractional
    return visibleTimeSpan.start.integral + timeOffset.roundToLong()
  }

  /**
   * Iterates over a range of grid ticks that are currently visible, providing both the absolute
   * time and the screen position for each.
   */
  inline fun forEachVisibleGridTick(
    stepNs: Long,
    contentWidth: Double,
    action: (Long, Double) -> Unit,
  ) {
    // Grid tick indices are measured from the trace start, with one extra step on each side so
    // partially visible lines are drawn. For example, with start 2500, duration 1000 and step
    // 1000, k runs from 1 to 4. kStart is clamped to 0 so no tick precedes the trace start.
    val fixedVisibleStart = visibleTimeSpan.start.integral - traceTime.startNs
    // The fractional part of the start is added before ceil so the last partial nanosecond is
    // covered.
    val fixedVisibleDur = ceil(visibleTimeSpan.start.fractional + visibleDurationNs).toLong()

    // Calculate start and end indices for grid(horizontally) lines
    val kStart = max(0L, Math.floorDiv(fixedVisibleStart, stepNs) - 1)
    val kEnd = Math.floorDiv(fixedVisibleStart + fixedVisibleDur, stepNs) + 1

    for (k in kStart..kEnd) {
      val timeNs = traceTime.startNs + k * stepNs
      val rawXPos = timeToPx(timeNs)
      // The loop stops at the first tick past the content width. Ticks are increasing, so none of
      // the later ones are visible.
      if (floor(rawXPos) > contentWidth) {
        break
      }
      action(timeNs, rawXPos)
    }
  }

  /** Converts a duration in nanoseconds to a horizontal delta in pixels. */
  fun durationToDeltaPx(durationNs: Long): Double = durationNs / nanosPerPx

  fun durationToDeltaPx(durationNs: Double): Double = durationNs / nanosPerPx

  /**
   * The result is rounded to the nearest nanosecond, so deltas under half a nanosecond become 0.
   */
  fun deltaPxToDuration(px: Double): Long = (px * nanosPerPx).roundToLong()

  /** Returns a [DataRequest] reflecting the current visible trace time and sampling resolution. */
  fun toRequest(): DataRequest = DataRequest(visibleTime, samplingIntervalNs)

  /** Sets the visible time span for the trace. Returns true if the visible range changed. */
  fun setVisibleTimeSpan(timeSpan: HighPrecisionTimeSpan): Boolean =
    horizontalScroll.setVisibleTimeSpan(timeSpan)

  fun setVisibleTime(offsetNs: Double, durationNs: Double): Boolean =
    horizontalScroll.setVisibleTime(offsetNs, durationNs)

  override fun setVisibleTime(visibleTime: TimeSpan): Boolean =
    horizontalScroll.setVisibleTime(visibleTime)

  fun setVisibleTimeSmooth(range: TimeSpan, onEnd: (Boolean) -> Unit = {}) {
    horizontalScroll.scrollToSmooth(range, onEnd)
  }

  fun stopSmoothHorizontalScroll() {
    horizontalScroll.stopSmooth()
  }

  /** Trigger navigation to a specific trace slice. */
  fun requestNavigationToSlice(sourceTrackId: Long, targetSlice: FlowEndpoint) {
    listeners.fire().onNavigationRequested(sourceTrackId, targetSlice)
  }

  override fun zoom(cursorXPos: Double, zoomFactor: Double): Boolean =
    horizontalScroll.zoom(cursorXPos, zoomFactor)

  /**
   * @return true if anything was deselected, i.e. there were selections, selected threads, or a
   *   pending area selection.
   */
  fun resetSelections(): Boolean {
    // Can't simply check for isEmpty() because the selection may be pending.
    val hasDeselection =
      selections != null || selectedThreads.size() > 0 || isAreaSelectionPending
    /** Either clear the selection, or increment the selection update ID */
    if (hasDeselection) {
      setSelections(selections = null)
    } else {
      // Nothing is selected, but an async non-area request may still be running. Bumping the
      // counter makes its result get dropped.
      lastSelectionUpdateId.incrementAndGet()
    }
    return hasDeselection
  }

  fun clearSelectedThreads() {
    selectedThreads.clear()
  }

  /**
   * The upid to utid multimap is cleared first, so only this thread stays selected. Adding the
   * same pair twice keeps a single entry.
   */
  fun setSelectedThread(threadInfo: ThreadInfo) {
    clearSelectedThreads()
    selectedThreads.put(threadInfo.upid, threadInfo.utid)
  }

  fun addSelectedThread(threadInfo: ThreadInfo) {
    selectedThreads.put(threadInfo.upid, threadInfo.utid)
  }

  /**
   * Adds the result of [futureSel] under [type] once it completes, unless a newer selection was
   * requested in the meantime. Whether it replaces the current selections is decided when this is
   * called.
   */
  fun addSelection(type: Selection.Kind, futureSel: ListenableFuture<out Selection<*>>) {
    // The replace-or-add decision is captured before the counter is bumped, because bumping it
    // ends any pending area selection and would make addingReplacesSelection report false even
    // while a pending area selection should be replaced.
    val replaces = addingReplacesSelection
    val myId = lastSelectionUpdateId.incrementAndGet()
    thenOnUiThread(futureSel) { newSelection ->
      if (lastSelectionUpdateId.get() == myId) {
        if (replaces) {
          setSelections(type, newSelection)
        } else {
          addSelection(type, newSelection)
        }
      }
    }
  }

  /**
   * Adds [newSelection] to the current selections under [type]. The current selections are
   * replaced instead if there are none, if they are an area selection, or if an area selection is
   * pending.
   */
  fun addSelection(type: Selection.Kind, newSelection: Selection<*>) {
    // When this is false, selections is non-null, so the merge branch can dereference it. The
    // merged object is changed in place, and listeners are notified explicitly.
    if (addingReplacesSelection) {
      setSelections(type, newSelection)
    } else {
      // Allows multiple.
      selections!!.addSelection(type, newSelection)
      notifySelectionChanged()
    }
  }

  fun setSelections(type: Selection.Kind, futureSel: ListenableFuture<out Selection<*>>) {
    val myId = lastSelectionUpdateId.incrementAndGet()
    thenOnUiThread(futureSel) { newSelection ->
      if (lastSelectionUpdateId.get() == myId) {
        setSelections(Selections(type, newSelection))
      }
    }
  }

  fun setSelections(type: Selection.Kind, selection: Selection<*>) {
    setSelections(Selections(type, selection))
  }

  /**
   * Sets [selections] to the result of [futureSel] once it completes. If/As more selections are
   * performed while waiting, only the last successful one completes.
   */
  fun setSelections(futureSel: ListenableFuture<Selections>, isAreaSelection: Boolean = false) {
    val myId = lastSelectionUpdateId.incrementAndGet()
    val future =
      if (isAreaSelection) {
        // Until a newer request bumps the counter, isAreaSelectionPending stays true, getSelection
        // returns empty results and the next added selection replaces rather than merges. A failed
        // area query resolves to an empty Selections, so the stale selection is still replaced.
        areaSelectionUpdateId = myId
        // If the area selection fails, replace the stale selection with an empty one.
        Futures.catching(
          futureSel,
          Exception::class.java,
          { Selections(TreeMap()) },
          MoreExecutors.directExecutor(),
        )
      } else {
        futureSel
      }
    thenOnUiThread(future) { selection ->
      // Honor only the latest set-request.
      if (lastSelectionUpdateId.get() == myId) {
        // This calls the synchronous overload, which bumps the counter again, so the area
        // selection stops counting as pending once it has landed.
        setSelections(selection, isAreaSelection)
      }
    }
  }

  @VisibleForTesting
  internal fun setSelections(selections: Selections?, isAreaSelection: Boolean = false) {
    // Every direct set bumps the counter, so any async selection still in flight is discarded when
    // it completes, and isAreaSelectionPending turns false because areaSelectionUpdateId no longer
    // matches.
    lastSelectionUpdateId.incrementAndGet()
    this.selections = selections
    this.isAreaSelection = isAreaSelection
    // Thread highlighting is tied to a CPU selection. Clearing selections, or setting ones without
    // CPU entries, also drops the selected threads.
    if (selections == null || selections.getSelection(Selection.Kind.cpu).isEmpty()) {
      clearSelectedThreads()
    }
    notifySelectionChanged()
  }

  private fun notifySelectionChanged() {
    // The flow gets selections?.clone() rather than the instance that addSelection later changes
    // in place. Listeners receive the live instance.
    _selectionFlow.value = selections?.clone()
    listeners.fire().onSelectionChanged(selections)
  }

  private fun updateUiState() {
    // This throws IllegalStateException if width was never assigned. Once set, the setter keeps
    // width at MIN_WIDTH or above, so only the initial 0.0 can fail here.
    check(width > 0) { "Width cannot be zero when updating UI state." }

    // Nanoseconds per pixel for the current zoom. For example, 1,000,000 ns over 500 px gives
    // 2000. A non-positive ratio falls back to 1.0, so the pixel conversions never divide by zero.
    nanosPerPx =
      (visibleDurationNs / width).let {
        // Defensive zero-check in case of duration too small or width too small.
        if (it > 0) it else 1.0
      }

    if (nanosPerPx < 1.0) {
      samplingIntervalNs = 1L
    } else {
      // The sampling interval is the largest power of two not above nanosPerPx. For example, 1000
      // ns/px gives floor(log2) = 9, so the interval is 512 ns. Below 1 ns/px it stays at 1.
      samplingIntervalNs = (1L).shl(DoubleMath.log2(nanosPerPx, RoundingMode.FLOOR))
    }
  }

  companion object {
    private const val MIN_WIDTH = 32.0

    /**
     * Returns a "nice" sliced duration where all number are 10^n, 2*10^n or 5*10^n ns for some n.
     *
     * @param rangeNs the available time span in nano-seconds.
     * @param desiredSteps the desired number of steps to divide the time span into.
     * @return the calculated step size in nanoseconds, aiming for a reasonable visual division.
     */
    fun getGridStepSize(rangeNs: Long, desiredSteps: Double): Long {
      // A non-positive range or step count is clamped to 1, so log10 stays defined and the result
      // is at least 1 ns.
      val clampedRange = max(1.0, rangeNs.toDouble())
      val clampedSteps = max(1.0, desiredSteps)
      val initialStepNs = 10.0.pow(floor(log10(clampedRange / clampedSteps)))
      var resultNs = initialStepNs
      var min = abs(clampedRange / initialStepNs - clampedSteps)

      // Candidates are 1, 2, 5 and 10 times the power of ten, keeping whichever gives a step count
      // closest to desiredSteps. For example, 3,000,000 ns with 10 steps gives counts 30, 15, 6
      // and 3, so 500,000 is chosen. Ties keep the smaller step because the comparison is strict.
      for (i in arrayOf(2, 5, 10)) {
        val stepNs = i * initialStepNs
        val delta = abs(clampedRange / stepNs - clampedSteps)
        if (delta < min) {
          min = delta
          resultNs = stepNs
        }
      }
      return max(1L, resultNs.roundToLong())
    }

    private const val MAX_ACTIVE_SQL_RESULT_TABS = 6
  }
}
