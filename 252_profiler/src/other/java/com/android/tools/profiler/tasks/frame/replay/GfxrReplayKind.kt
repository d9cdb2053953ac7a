/*
 * Describes each kind of GFXR replay as a value that bundles a display label, a short name,
 * options for the replay app, a list of replay tasks and a suspending hook that maps a File, a
 * ReplayDevice and a Path to a File. The two fixed kinds are singleton objects. Benchmark kinds
 * extend the abstract Benchmark subclass. The companion gathers the parameterless kinds into one
 * list for callers.
 */
package com.android.tools.profiler.tasks.frame.replay

import com.android.tools.profiler.tasks.frame.replay.GfxrReplayOptions.ReplayAppOptions
import com.android.tools.profiler.tasks.frame.replay.benchmarking.BenchmarkReplayKind
import java.io.File
import java.nio.file.Path

/**
 * Only retrieveTraceHook lacks a default, so every kind must supply it; omitted tasks become an
 * empty list and omitted options a default ReplayAppOptions.
 */
abstract class GfxrReplayKind(
    val displayName: String,
    val shortName: String,
    val replayAppOptions: ReplayAppOptions = ReplayAppOptions(),
    val tasks: List<ReplayTask> = emptyList(),
    val retrieveTraceHook: suspend (File, ReplayDevice, Path) -> File,
) {
    /**
     * Sets loopCount to 0, turns off pausing and trace capture, adds a RenderDocLayer task, and
     * its hook throws IllegalStateException if invoked.
     */
    object RenderDoc :
        GfxrReplayKind(
            displayName = "RenderDoc capture",
            shortName = "renderdoc",
            replayAppOptions =
                ReplayAppOptions(
                    pauseBeforeReplay = false,
                    loopCount = 0,
                    optionFlags = "--remove-unsupported",
                    captureTrace = false,
                ),
            tasks = listOf(ReplayTask.RenderDocLayer()),
            retrieveTraceHook = { _, _, _ ->
                error(
                    "Unexpected call to retrieveTraceHook for RenderDoc. " +
                        "Currently handled by GfxrReplayHelper.",
                )
            },
        )

    /**
     * Starts at frame 0 with no pause, no trace capture and no tasks; its hook throws just as
     * RenderDoc's does.
     */
    object FrameScreenshot :
        GfxrReplayKind(
            displayName = "Dump frame screenshot",
            shortName = "frame_screenshot",
            replayAppOptions =
                ReplayAppOptions(
                    pauseBeforeReplay = false,
                    startFrame = 0,
                    captureTrace = false,
                ),
            retrieveTraceHook = { _, _, _ ->
                error(
                    "Unexpected call to retrieveTraceHook for FrameScreenshot. " +
                        "Currently handled by GfxrReplayHelper.",
                )
            },
        )

    /**
     * Unlike the base class, replayAppOptions has no default here, so each benchmark kind must
     * pass its own options.
     */
    abstract class Benchmark(
        displayName: String,
        shortName: String,
        replayAppOptions: ReplayAppOptions,
        tasks: List<ReplayTask> = emptyList(),
        retrieveTraceHook: suspend (File, ReplayDevice, Path) -> File,
    ) : GfxrReplayKind(
            displayName = displayName,
            shortName = shortName,
            replayAppOptions = replayAppOptions,
            tasks = tasks,
            retrieveTraceHook = retrieveTraceHook,
        )

    /**
     * Builds a new list on each call: FrameScreenshot, then RenderDoc, then benchmarkReplays in
     * their existing order.
     */
    companion object {
        /** List of all replays without parameters. */
        fun getSimpleReplays(): List<GfxrReplayKind> =
            listOf(FrameScreenshot, RenderDoc) + BenchmarkReplayKind.benchmarkReplays
    }
}
