package com.android.tools.sherlock.common.system.perfetto.models.tracks.processes

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.ProcessInfo
import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.perfetto.models.ThreadRole
import com.android.tools.sherlock.common.system.perfetto.models.tracks.async.AsyncInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.async.AsyncSliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.MultipleIdleChecker
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackKind
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.SingleCounterTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.StackedCounterTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.threads.ThreadTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.async.AsyncSlicePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.SimpleCounterPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.StackedCounterPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.processes.ProcessMemoryPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.processes.ProcessSlicePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.processes.VulkanMemorySnapshotPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.threads.ThreadPanel
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.time.Duration.Companion.nanoseconds
import org.jetbrains.annotations.VisibleForTesting

/**
 * A class that is responsible for builds all of the process tracks.
 */
object ProcessTrackBuilder : TrackBuilder {
    @VisibleForTesting
    const val PROCESSES_LABEL_GROUP_ID = "procs"
    @VisibleForTesting
    const val PROCESSES_LABEL_GROUP_NAME = "Processes"
    @VisibleForTesting
    const val IDLE_PROCESSES_LABEL_GROUP_ID = "procs_idle"
    @VisibleForTesting
    const val IDLE_PROCESSES_LABEL_GROUP_NAME = "Idle Processes"
    @VisibleForTesting
    const val IDLE_THREADS_LABEL_GROUP_NAME = "Idle Threads"
    @VisibleForTesting
    const val ASYNC_EVENTS_LABEL_GROUP_NAME = "Process Async Events"

    @VisibleForTesting
    const val PROCESS_MEMORY_TRACK_NAME = "Memory Usage"

    @VisibleForTesting
    const val PROCESS_COUNTER_LABEL_GROUP_NAME = "Process Counters"

    @VisibleForTesting
    internal const val VULKAN_MEMORY_TRACK_NAME = "Vulkan Memory"
    @VisibleForTesting
    internal const val VULKAN_MEMORY_TRACK_ID_PREFIX = "proc_vulkan_mem_"

    /**
     * Exact counter names that shouldShowProcessCounter hides.
     */
    private val PROC_STATS_COUNTER = setOf("mem.virt", "mem.rss", "mem.locked", "oom_score_adj")

    // The minimum number of counter tracks before grouping them together.
    @VisibleForTesting
    const val MIN_NUM_COUNTERS_FOR_GROUP = 4

    // The minimum number of async tracks before grouping them together.
    @VisibleForTesting
    const val MIN_NUM_ASYNC_EVENT_FOR_GROUP = 4

    // The maximum number of tracks we will provide for a process activity summary.
    const val MAX_ACTIVITY_LANES = 8

    override fun buildTracks(data: PerfettoModel.Data.Builder) {
        // A null or empty process map adds nothing, not even the Processes label group.
        val processes = data.processes ?: return
        if (processes.isEmpty()) {
            return
        }

        // Sort all the processes
        processes.values.filter { !it.isHeadlessThreadContainer() }.toMutableList().let { validProcesses ->
            if (validProcesses.isNotEmpty()) {
                // Activity lanes are computed only for processes whose totalDurNs is 0; every
                // other process maps to an empty list. Each valid process gets an entry, so the
                // later getValue calls on this map never throw.
                val activityLanesByUpid = validProcesses.associate { it.upid to if (it.totalDurNs == 0L) getActivityLanes(it, data.threads) else emptyList() }
                // Order is longest total duration first. Among zero-duration processes, the one
                // with more activity lanes comes first, then name, then upid, so the order is
                // fully determined even when names repeat.
                validProcesses.sortWith(
                    compareByDescending<ProcessInfo> { it.totalDurNs }
                        .thenByDescending { activityLanesByUpid.getValue(it.upid).size }
                        .thenBy { it.name }
                        .thenBy { it.upid }
                )

                val idleProcesses = getIdleProcesses(validProcesses, data)
                // Subtracting from the sorted list keeps the active processes in sort order.
                val activeProcesses = validProcesses - idleProcesses.toSet()

                // Add process label group
                addProcessLabelGroup(validProcesses.size, data)

                // Add active processes.
                addActiveProcesses(activeProcesses, activityLanesByUpid, data)

                // Add idle processes, if there are any.
                if (idleProcesses.isNotEmpty()) {
                    addIdleProcessGroup(idleProcesses, activityLanesByUpid, data)
                }
            }

            // Render the headless threads if there are any.
            processes.values.singleOrNull { it.isHeadlessThreadContainer() }?.let { addHeadlessThreads(it.utids.toMutableList(), data) }
        }
    }

    /**
     * Creates the process label group, which is the parent for all the process trace tracks.
     */
    private fun addProcessLabelGroup(totalProcessCount: Int, data: PerfettoModel.Data.Builder) {
        // Root group with no parent. The count in its title includes idle processes.
        data.tracks.addLabelGroup(
            parent = null,
            id = PROCESSES_LABEL_GROUP_ID,
            name = PROCESSES_LABEL_GROUP_NAME,
            uiFactory = TrackUiFactory.group({ TitlePanel("Processes ($totalProcessCount)") }, true),
            kind = TrackKind.PROCESSES,
        )
    }

    /**
     * Adds all of tracks for the active processes, which are processes that are not idle.
     */
    private fun addActiveProcesses(activeProcesses: List<ProcessInfo>, activityLanesByUpid: Map<Long, List<ThreadTrackLane>>, data: PerfettoModel.Data.Builder) {
        activeProcesses.forEach { activeProcess ->
            val activityLanes = activityLanesByUpid.getValue(activeProcess.upid)
            addProcessGroup(activeProcess, false, activityLanes, data)
        }
    }

    /**
     * Idle process string is based on the number of cores in the system. The more cores in the
     * system, the less amount of additional CPU time is counted toward a process being idle.
     */
    private fun getIdlePercentString(coreCount: Int?): String {
        // A null, zero or negative core count is treated as 1, giving "(< 0.1% CPU time)". With 8
        // cores it is 0.1 / 8 = 0.0125, giving "(< 0.0125% CPU time)".
        val validCoreCount = if ((coreCount == null) || (coreCount < 1)) 1 else coreCount
        val idlePercent = 0.1 / validCoreCount
        // Locale.US keeps the decimal separator a dot. The pattern drops trailing zeros and keeps
        // at most four fraction digits.
        val formatter = DecimalFormat("0.####", DecimalFormatSymbols(Locale.US))
        return "(< ${formatter.format(idlePercent)}% CPU time)"
    }

    /**
     * Gets a list of all idle processes based on the idleness check.
     */
    private fun getIdleProcesses(validProcesses: List<ProcessInfo>, data: PerfettoModel.Data.Builder): List<ProcessInfo> {
        // Calculate the idle processes.
        val totalProcessDurationNs = validProcesses.sumOf { it.totalDurNs }
        // A zero total also means the per-core duration would be zero, so no threshold is
        // computed.
        if (totalProcessDurationNs == 0L) {
            // If there is no process duration, the idleness check can't tell the processes
            // apart, so none of them are treated as idle.
            return emptyList()
        }

        // The core count is clamped to at least 1 to avoid dividing by zero. For example, a total
        // of 8 s across 4 cores passes 2 s to getIdlenessThreshold.
        val coreCount = (data.cpuInfo?.cpus?.size ?: 1).let { if (it < 1) 1 else it }
        val idlenessThreshold = MultipleIdleChecker.getIdlenessThreshold((totalProcessDurationNs / coreCount).nanoseconds)
        val idleChecker = MultipleIdleChecker(validProcesses, idlenessThreshold) { it.totalDurNs.nanoseconds }
        return idleChecker.idles
    }

    /**
     * Adds a group of all the idle processes into their own parent group.
     */
    private fun addIdleProcessGroup(idleProcesses: List<ProcessInfo>, activityLanesByUpid: Map<Long, List<ThreadTrackLane>>, data: PerfettoModel.Data.Builder) {
        data.tracks.addLabelGroup(
            parent = PROCESSES_LABEL_GROUP_ID,
            id = IDLE_PROCESSES_LABEL_GROUP_ID,
            name = IDLE_PROCESSES_LABEL_GROUP_NAME,
            uiFactory = TrackUiFactory.group({
                val number = idleProcesses.size
                val idlePercent = getIdlePercentString(data.cpuInfo?.cpus?.size)
                TitlePanel("$number Idle Processes $idlePercent")
            }, false),
            kind = TrackKind.IDLE_PROCESSES
        )
        idleProcesses.forEach { idleProcess ->
            addProcessGroup(idleProcess, true, activityLanesByUpid.getValue(idleProcess.upid), data)
        }
    }

    /**
     * Creates the track group for the given process. [addThreadTracks] handles checking
     * the track importance, so only the important processes are expanded, while others are
     * collapsed.
     */
    private fun addProcessGroup(process: ProcessInfo, isIdleProcess: Boolean, activityLanes: List<ThreadTrackLane>, data: PerfettoModel.Data.Builder) {
        // Only zero-duration processes can have activity lanes, so only they get the activity
        // summary track.
        val summaryTrack: ProcessSummaryTrack = if (activityLanes.isNotEmpty()) {
            ProcessActivitySliceTrack(data.qe, process, activityLanes)
        } else {
            ProcessSliceTrack(data.qe, process)
        }

        val parentId = if (isIdleProcess) IDLE_PROCESSES_LABEL_GROUP_ID else PROCESSES_LABEL_GROUP_ID
        // The summary track id doubles as the group id, so every child track below uses it as its
        // parent.
        val groupTrackId = summaryTrack.id
        data.tracks.addGroup(
            parent = parentId,
            id = groupTrackId,
            name = process.displayName,
            uiFactory = TrackUiFactory.group({ state, _, _ -> ProcessSlicePanel(state, summaryTrack) }, false),
            kind = TrackKind.PROCESS_SUMMARY
        )

        // Separate out the Expected/Actual Timelines so they are added first and are never put
        // in a separate group.
        val (timelineAsyncs, rest) = (data.asyncs?.get(process.upid) ?: emptyList()).partition {
            it.name == "Actual Timeline" || it.name == "Expected Timeline"
        }
        // Timeline tracks pass isTimeline = true, so they are never moved into the async label
        // group, even when there are four or more.
        addAsyncTracks(timelineAsyncs, process, groupTrackId, true, data)
        addMemoryTrack(process, groupTrackId, data)
        addVulkanMemoryTracks(process, groupTrackId, data)
        addCounterTracks(process, groupTrackId, data)
        addAsyncTracks(rest, process, groupTrackId, false, data)
        addThreadTracks(process, groupTrackId, isIdleProcess, data)
    }

    /**
     * Creates the memory track for a process, but only if it has data (i.e. it should be
     * placed in the proper order before the counter tracks).
     */
    private fun addMemoryTrack(process: ProcessInfo, parentTrackId: String, data: PerfettoModel.Data.Builder) {
        // Memory counters are read from a model built from the builder's current state.
        val memoryData = ProcessMemoryTrack.getProcessMemoryCounterData(data.build(), process.upid)
        if (memoryData.isAllNull) {
            return
        }

        val processMemoryTrack = ProcessMemoryTrack(data.qe, process, memoryData.file, memoryData.anon, memoryData.shared, memoryData.swap)
        data.tracks.addTrack(
            parent = parentTrackId,
            id = processMemoryTrack.id,
            name = PROCESS_MEMORY_TRACK_NAME,
            uiFactory = TrackUiFactory.single({ state, _, _, _ -> ProcessMemoryPanel(state, processMemoryTrack) }, true, RenderContext.Truncate.RIGHT),
            kind = TrackKind.PROCESS_MEMORY,
        )
    }

    private fun addVulkanMemoryTracks(process: ProcessInfo, parentTrackId: String, data: PerfettoModel.Data.Builder) {
        // Vulkan usage counters go into one stacked track. shouldShowProcessCounter excludes them,
        // so they do not also appear as single counter tracks.
        val vulkanUsageCounters = VulkanMemoryAllocations.usageCounters(sampledProcessCounters(process, data))
        if (vulkanUsageCounters.isEmpty()) return

        val vulkanMemoryTrack = StackedCounterTrack(data.qe, "$VULKAN_MEMORY_TRACK_ID_PREFIX${process.upid}", VULKAN_MEMORY_TRACK_NAME, vulkanUsageCounters)
        data.tracks.addTrack(
            parent = parentTrackId,
            id = vulkanMemoryTrack.id,
            name = VULKAN_MEMORY_TRACK_NAME,
            uiFactory = TrackUiFactory.single({ state, _, _, _ -> StackedCounterPanel(state, vulkanMemoryTrack) }, false, RenderContext.Truncate.LEFT),
            kind = TrackKind.GPU_MEMORY,
        )

        // The snapshot track is added only when the process has Vulkan usage counters.
        val vulkanSnapshotTrack = VulkanMemorySnapshotTrack(data.qe, process)
        data.tracks.addTrack(
            parent = parentTrackId,
            id = vulkanSnapshotTrack.id,
            name = "Vulkan Memory Snapshot",
            uiFactory = TrackUiFactory.single({ state, _, _, _ -> VulkanMemorySnapshotPanel(state, vulkanSnapshotTrack) }, true, RenderContext.Truncate.LEFT),
            kind = TrackKind.GPU_MEMORY,
        )
    }

    /**
     * Adds the counter tracks for a given process, only if there are counters for the
     * given process.
     */
    private fun addCounterTracks(process: ProcessInfo, parentTrackId: String, data: PerfettoModel.Data.Builder) {
        // Only create the counter tracks if there are counters.
        val counters = data.counters ?: return
        if (counters.isEmpty()) {
            return
        }

        // Counters attach directly to the process group unless the label group below is created.
        var parentCounterTrackId = parentTrackId
        val processCounters = sampledProcessCounters(process, data)
            .filter(::shouldShowProcessCounter)
            .sortedBy { it.name }
        if (processCounters.isEmpty()) {
            return
        }

        if (processCounters.size >= MIN_NUM_COUNTERS_FOR_GROUP) {
            // Create the counter group if there are more than three.
            parentCounterTrackId = "proc_counters_${process.upid}"
            data.tracks.addLabelGroup(
                parent = parentTrackId,
                id = parentCounterTrackId,
                name = PROCESS_COUNTER_LABEL_GROUP_NAME,
                uiFactory = TrackUiFactory.group({
                    TitlePanel(
                        label = PROCESS_COUNTER_LABEL_GROUP_NAME,
                        traceData = TrackTraceData.ofTrackIds(emptyList(), upid = process.upid),
                    )
                }, false),
                kind = TrackKind.PROCESS_COUNTER,
            )
        }

        processCounters.indices.forEach { index ->
            val counter = processCounters[index]
            // Only the last counter in the list passes true for the final-track flag.
            val isLastElement = index == processCounters.size - 1
            val counterTrack = SingleCounterTrack(data.qe, counter)
            data.tracks.addTrack(
                parent = parentCounterTrackId,
                id = counterTrack.id,
                name = counter.name,
                uiFactory = TrackUiFactory.single({ state, _, _, _ -> SimpleCounterPanel(state, counterTrack) }, isLastElement, RenderContext.Truncate.LEFT),
                kind = TrackKind.PROCESS_COUNTER,
            )
        }
    }

    /**
     * Adds the async tracks for a given process.
     */
    private fun addAsyncTracks(asyncs: List<AsyncInfo>, process: ProcessInfo, parentTrackId: String, isTimeline: Boolean, data: PerfettoModel.Data.Builder) {
        if (asyncs.isEmpty()) {
            return
        }

        var parentAsyncTrackId = parentTrackId
        if (!isTimeline && (asyncs.size >= MIN_NUM_ASYNC_EVENT_FOR_GROUP)) {
            // Create the async group if there are more than three.
            parentAsyncTrackId = "proc_asyncs_${process.upid}"
            data.tracks.addLabelGroup(
                parent = parentTrackId,
                id = parentAsyncTrackId,
                name = ASYNC_EVENTS_LABEL_GROUP_NAME,
                uiFactory = TrackUiFactory.group({
                    TitlePanel(
                        label = ASYNC_EVENTS_LABEL_GROUP_NAME,
                        traceData = TrackTraceData.ofTrackIds(emptyList(), upid = process.upid),
                    )
                }, false),
                kind = TrackKind.ASYNC_EVENT,
            )
        }

        asyncs.indices.forEach { index ->
            val asyncEvents = asyncs[index]
            // Only the last async track in the list passes true for the final-track flag.
            val isLastElement = index == asyncs.size - 1
            val asyncTrack = AsyncSliceTrack(data.qe, asyncEvents)
            data.tracks.addTrack(
                parent = parentAsyncTrackId,
                id = asyncTrack.id,
                name = asyncEvents.name,
                uiFactory = TrackUiFactory.single({ state, _, _, _ -> AsyncSlicePanel(state, asyncEvents, asyncTrack) }, isLastElement, RenderContext.Truncate.RIGHT),
                kind= if (isTimeline) TrackKind.TIMELINE else TrackKind.ASYNC_EVENT,
            )
        }
    }

    /**
     * Adds the thread tracks for the given process. This will create a group of idle threads if
     * there are threads that are idle, which collapsed the tracks by default. Non-idle threads
     * are listed outside the group. In addition, it determines if a particular thread track is
     * important to show by default (i.e. determining "idle" threads). Important processes are
     * expanded by default, while non-important processes are collapsed by default.
     */
    private fun addThreadTracks(process: ProcessInfo, parentTrackId: String, isIdleProcess: Boolean, data: PerfettoModel.Data.Builder) {
        val threads = getSortedThreads(process, data.threads)
        // The thread threshold comes from this process's own total duration, not the whole trace.
        // isIdle is consulted only when the checker found at least one idle thread.
        val idlenessThreshold = MultipleIdleChecker.getIdlenessThreshold(process.totalDurNs.nanoseconds)
        val idleChecker = MultipleIdleChecker(threads, idlenessThreshold) { it.durNs.nanoseconds }
        val hasIdleThreads = idleChecker.idlesCount > 0
        threads.forEach { thread ->
            val isIdle = hasIdleThreads && idleChecker.isIdle(thread)
            // A thread in an idle process is never expanded, even when it is not idle within that
            // process.
            val isExpanded = !isIdleProcess && !isIdle
            // Render threads are always pinned. A main thread is pinned only when both its name
            // and the process name contain "surfaceflinger".
            val isPinned = (thread.tName.contains("surfaceflinger") &&
                process.name.contains("surfaceflinger") &&
                thread.role == ThreadRole.MAIN) ||
                thread.role == ThreadRole.RENDER
            // This id must match idleGroupTrackId below, or idle thread tracks would point at a
            // group that is never created.
            val parentId = if (isIdle) "${parentTrackId}_idle" else parentTrackId
            thread.tracks.forEach { threadTrackInfo ->
                val threadTrack = ThreadTrack(data.qe, thread, threadTrackInfo)
                // Tracks with a max slice depth of 0 are always created collapsed, regardless of
                // whether the thread is expanded.
                val renderSpec = if (threadTrackInfo.maxSliceDepth == 0) {
                    TrackUiFactory.single(
                        track = { state, _, _, _ -> ThreadPanel(state, threadTrack, false) },
                        sep = false,
                        truncate = RenderContext.Truncate.LEFT,
                        isPinned = isPinned,
                    )
                } else {
                    TrackUiFactory.single(
                        { state, _, _, _ -> ThreadPanel(state, threadTrack, isExpanded) },
                        false,
                        ThreadPanel::setExpanded,
                        isExpanded,
                        RenderContext.Truncate.LEFT,
                    )
                }
                data.tracks.addTrack(
                    parent = parentId,
                    id = threadTrack.id,
                    name = threadTrack.title,
                    uiFactory = renderSpec,
                    isPinnedByDefault = isPinned,
                    kind = TrackKind.THREAD,
                )
            }
        }

        // If there are idle threads, then add the idle group.
        if (hasIdleThreads) {
            // The idle group is added after its thread tracks, under the same parent as the
            // non-idle threads.
            val threadKind = TrackKind.THREAD
            val idleGroupTrackId = "${parentTrackId}_idle"
            data.tracks.addLabelGroup(
                parent = parentTrackId,
                id = idleGroupTrackId,
                name = IDLE_THREADS_LABEL_GROUP_NAME,
                uiFactory = TrackUiFactory.group({
                    // Unlike the process label, this percentage does not scale with core count and
                    // always renders as "0.1".
                    val percentFormat = String.format(Locale.US, "%.1f", 0.1)
                    TitlePanel(
                        label = "${idleChecker.idlesCount} $IDLE_THREADS_LABEL_GROUP_NAME (< $percentFormat% CPU time)",
                        traceData = TrackTraceData.ofTrackIds(emptyList(), upid = process.upid),
                    )
                }, false),
                kind = threadKind,
            )
        }
    }

    /**
     * Adds the headless threads that are not attached to any process. Therefore, they have no
     * parent track Id, meaning they will be put at the end.
     */
    private fun addHeadlessThreads(headlessThreadIds: MutableList<Long>, data: PerfettoModel.Data.Builder) {
        // Thread ids with no entry in data.threads are dropped. The rest are ordered longest
        // duration first.
        val headlessThreads = headlessThreadIds.mapNotNull { data.threads?.get(it) }.sortedByDescending { it.durNs }
        headlessThreads.forEachIndexed { threadIndex, thread ->
            val threadTracks = thread.tracks
            val isLastElementThread = threadIndex == headlessThreads.size - 1
            threadTracks.forEachIndexed { threadTrackIndex, threadTrackInfo ->
                val threadTrack = ThreadTrack(data.qe, thread, threadTrackInfo)
                // Only the last track of the last thread is flagged as final.
                val isLastElementThreadTrack = isLastElementThread && (threadTrackIndex == threadTracks.size - 1)
                data.tracks.addTrack(
                    parent = null,
                    id = threadTrack.id,
                    name = threadTrack.title,
                    uiFactory = TrackUiFactory.single(
                        { state, _, _, _ -> ThreadPanel(state, threadTrack, false) },
                        isLastElementThreadTrack,
                        ThreadPanel::setExpanded,
                        false,
                        RenderContext.Truncate.LEFT,
                    ),
                    kind = TrackKind.THREAD
                )
            }
        }
    }

    /**
     * Only process-type counters for this upid with at least one sample are returned. A null
     * counter map gives an empty list.
     */
    private fun sampledProcessCounters(process: ProcessInfo, data: PerfettoModel.Data.Builder): List<CounterInfo> =
            data.counters?.values
                ?.filter { it.type == CounterInfo.Type.Process && it.ref == process.upid && it.sampleCount > 0 }
                ?: emptyList()

    /**
     * Counters matched here are never shown as single counter tracks for a process.
     */
    private fun shouldShowProcessCounter(counter: CounterInfo): Boolean {
        return when {
            VulkanMemoryAllocations.isUsageCounter(counter) -> false
            counter.name.startsWith("mem.rss.") -> false
            counter.name.startsWith("mem.ion.") -> false
            counter.name == "mem.swap" -> false
            counter.name == "Heap size (KB)" -> false
            counter.name in PROC_STATS_COUNTER -> false
            counter.name == "VSYNC-app" -> false
            else -> true
        }
    }

    @VisibleForTesting
    internal fun getActivityLanes(process: ProcessInfo, threads: Map<Long, ThreadInfo>?): List<ThreadTrackLane> {
        // Return the thread tracks to show in the most important slice track lanes
        return getSortedThreads(process, threads)
            .mapNotNull { thread ->
                val track = thread.tracks
                    .filter { it.trackId >= 0 && it.maxSliceDepth > 0 }
                    .maxByOrNull { it.totalDurNs }
                return@mapNotNull track?.let { maxTrack ->
                    ThreadTrackLane(thread, maxTrack)
                }
            }
            .take(MAX_ACTIVITY_LANES)
    }

    private fun getSortedThreads(process: ProcessInfo, threads: Map<Long, ThreadInfo>?): List<ThreadInfo> {
        // Utids missing from threads, or a null threads map, are skipped. Order is longest
        // duration first, then main thread, then render thread, then more tracks, then name.
        return process.utids.mapNotNull { threads?.get(it) }
            .sortedWith(
                compareByDescending<ThreadInfo> { it.durNs }
                    .thenByDescending { it.role == ThreadRole.MAIN }
                    .thenByDescending { it.role == ThreadRole.RENDER }
                    .thenByDescending { it.tracks.size }
                    .thenBy { it.tName }
            )
    }
}
