package com.android.tools.profiler.tasks.frame.replay

import java.io.File
import kotlin.io.resolve
import kotlin.io.resolveSibling
import kotlin.io.nameWithoutExtension

/**
 * Describes the filesystem layout used by captured-frame replay.
 *
 * Benchmark results are stored under a `.cache/benchmark` directory placed next to the capture.
 * Exported RenderDoc stays next to the capture under its `.rdc` sibling.
 */
object FrameReplayFiles {
    const val RENDER_DOC_EXTENSION = "rdc"
    const val SAMPLES_JSON_SUFFIX = "_samples.json"
    const val STATS_JSON_SUFFIX = "_stats.json"
    const val FILTERED_PERFETTO_SUFFIX = "_filtered.perfetto"
    const val FINAL_JSON_SUFFIX = "_final.json"

    /** Returns the `.cache` directory that sits next to the capture file. */
    fun cacheDir(capture: File): File {
        // Using absoluteFile makes the result absolute however the capture path was given.
        return capture.absoluteFile.resolveSibling(".cache")
    }

    /** Returns the raw cache directory used by benchmark replay results for a capture. */
    fun benchmarkDir(capture: File): File {
        return cacheDir(capture).resolve("benchmark")
    }

    /** Computes the user-visible export path that sits next to the capture file. */
    fun exportFile(capture: File, extension: String): File {
        // Only the last extension is replaced, so "scene.gfxr" becomes "scene.rdc". A capture
        // already ending in ".rdc" maps to its own path.
        return capture.absoluteFile.resolveSibling("${capture.nameWithoutExtension}.$extension")
    }

    /** Returns the primary artifact that should exist after a replay task completes successfully. */
    fun artifactFile(capture: File, taskKind: TaskKind): File {
        return when (taskKind) {
            TaskKind.TIMELINE,
            TaskKind.TIMELINE_SEQUENTIAL,
            TaskKind.FRAME_TIMING,
            TaskKind.FRAME_GPU_COUNTERS,
            TaskKind.RENDER_PASS_TIMING,
            TaskKind.RENDER_PASS_GPU_COUNTERS ->
                benchmarkDir(capture).resolve(benchmarkResultFileName(capture, taskKind.replayKind.shortName))
            TaskKind.SCREENSHOT -> benchmarkDir(capture).resolve(screenshotFileName(capture))
            TaskKind.EXPORT_RENDER_DOC -> exportFile(capture, RENDER_DOC_EXTENSION)
        }
    }

    /** Returns a sibling of [file] named after it without its extension, followed by [suffix]. */
    fun derivedFile(file: File, suffix: String): File {
        // Only the last extension is dropped, so "scene.timing.perfetto" gives
        // "scene.timing_samples.json" in the same directory, not in the cache directory.
        return file.absoluteFile.resolveSibling("${file.nameWithoutExtension}$suffix")
    }

    /** Returns the raw benchmark result artifact name written into the capture's benchmark directory. */
    fun benchmarkResultFileName(capture: File, shortName: String): String {
        // The short name keeps replay kinds apart in one directory, for example
        // "scene.timing.perfetto".
        return "${capture.nameWithoutExtension}.$shortName.perfetto"
    }

    /** Returns the raw benchmark screenshot artifact name written into the benchmark directory. */
    fun screenshotFileName(capture: File): String {
        return "${capture.nameWithoutExtension}.screenshot.png"
    }

    /** Returns the RenderDoc result file name for a capture and replay short name. */
    fun renderDocResultFileName(capture: File, shortName: String): String {
        return "${capture.nameWithoutExtension}.$shortName.$RENDER_DOC_EXTENSION"
    }

    /**
     * Returns the derived files associated with a raw benchmark result.
     *
     * This includes the samples, stats and final JSON exports, and the filtered Perfetto trace
     * together with its own samples export.
     */
    fun benchmarkDerivedFiles(benchmarkResult: File): List<File> {
        val filteredPerfettoFile = derivedFile(benchmarkResult, FILTERED_PERFETTO_SUFFIX)
        return listOf(
            derivedFile(benchmarkResult, SAMPLES_JSON_SUFFIX),
            derivedFile(benchmarkResult, STATS_JSON_SUFFIX),
            filteredPerfettoFile,
            derivedFile(filteredPerfettoFile, SAMPLES_JSON_SUFFIX),
            derivedFile(benchmarkResult, FINAL_JSON_SUFFIX)
        )
    }

    fun benchmarkArtifactFiles(benchmarkResult: File): List<File> {
        // The raw result is made absolute so every entry matches the absolute paths that
        // derivedFile returns. The raw result always comes first.
        return listOf(benchmarkResult.absoluteFile) + benchmarkDerivedFiles(benchmarkResult)
    }
}
