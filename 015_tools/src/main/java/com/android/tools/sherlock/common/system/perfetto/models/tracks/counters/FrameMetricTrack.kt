package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.views.utils.Range
import com.android.tools.sherlock.common.system.views.utils.Units

/**
 * A synthetic counter track for frame pacing metrics (FPS and Frame Time) derived from
 * display frame events. The [MetricType] selects which metric is displayed.
 *
 * Both metrics are synthetic counter tracks that split provided and missing frame slices into:
 * - Active Slice: [ts, ts + AF] — plotted with the computed metric value
 * - Idle Slice: [ts + AF, ts + VF] — zero-height gap space following a freeze (plotted with 0.0 value)
 *
 * Where:
 * - Active Duration (AF): Interval to next frame if <= threshold, else the nominal frame period (Freeze_Th / 10)
 * - Virtual Duration (VF): Interval to next frame if <= threshold, else the full offset to any next frame in trace
 * - Freeze Threshold (Freeze_Th): Derived from Android 12+ Frame Timeline (expected_dur * 10),
 *   falling back to hardware VSYNC interval (10 * resync_interval_ns), or a default of 250ms.
 *
 * @param qe The query engine for SQL queries.
 * @param metricType The metric type to display: [MetricType.FPS] or [MetricType.FRAME_TIME].
 * @param viewName Table or view holding the display frame events to query.
 * @param layerName Layer name used for the counter ID and description.
 * @param minValue Minimum in-window metric value for y-axis scale.
 * @param maxValue Maximum in-window metric value for y-axis scale.
 * @param average Average in-window metric value.
 * @param avgDisplayIntervalNs Average interval between consecutive presented frames.
 * @param trackIds Present and missing display frame track IDs to highlight in the timeline UI.
 */
class FrameMetricTrack(
  qe: QueryEngine,
  private val metricType: MetricType,
  private val viewName: String,
  layerName: String,
  minValue: Double,
  maxValue: Double,
  average: Double,
  avgDisplayIntervalNs: Long,
  private val trackIds: Collection<Long> = emptySet(),
) : SingleCounterTrack(qe, createSyntheticCounterInfo(layerName, metricType, minValue, maxValue, average, avgDisplayIntervalNs)) {

  /**
   * Returns trace data for the source track IDs to enable track highlighting when hovering
   * over the synthetic track.
   */
  override val traceData: TrackTraceData get() = TrackTraceData.ofTrackIds(trackIds)

  /** Selects which frame pacing metric to display. */
  enum class MetricType(
    /** Suffix appended to layerName to produce a stable track ID. */
    val idSuffix: String,
    val title: String,
    val unit: Units,
    val descriptionBuilder: (layerName: String) -> String,
  ) {
    // viewSql smooths only FPS, which matches this description; FRAME_TIME values stay raw.
    FPS(
      idSuffix = "_fps",
      title = "FPS",
      unit = Units.FPS,
      descriptionBuilder = { layerName ->
        "Frames Per Second calculated from the duration of consecutive On Display events, " +
            "smoothed over a ${SMOOTHING_WINDOW_SIZE}-frame rolling window for $layerName"
      },
    ),
    FRAME_TIME(
      idSuffix = "_frametime",
      title = "Frame Time",
      unit = Units.MILLISECOND,
      descriptionBuilder = { layerName ->
        "Raw frame duration in milliseconds calculated from the duration of On Display events for $layerName"
      },
    ),
  }

  /**
   * These constants are inlined into the SQL text. The threshold and nominal duration both derive
   * from FREEZE_THRESHOLD_FRAME_MULTIPLIER, so changing it keeps them consistent.
   */
  companion object {
    /** Number of frames used for the FPS rolling average. */
    private const val SMOOTHING_WINDOW_SIZE = 5

    /** Multiplier applied to a single frame's duration to determine if it constitutes a missed-frame freeze. */
    private const val FREEZE_THRESHOLD_FRAME_MULTIPLIER = 10

    /** Default frame duration in nanoseconds (25ms ≈ 40 FPS).
     * This is only used as a hardcoded fallback default when expected frame timeline and hardware VSYNC layers are completely missing */
    private const val DEFAULT_NOMINAL_FRAME_DURATION_NS = 25_000_000L

    /** Default freeze threshold in nanoseconds (10 frames of 25ms = 250ms).
     * This is a fallback value managed by the SQL engine when hardware/timeline layers are completely missing. */
    private const val DEFAULT_FREEZE_THRESHOLD_NS = DEFAULT_NOMINAL_FRAME_DURATION_NS * FREEZE_THRESHOLD_FRAME_MULTIPLIER

    /**
     * Builds a synthetic [CounterInfo] for the given metric type.
     */
    private fun createSyntheticCounterInfo(
      layerName: String,
      type: MetricType,
      min: Double,
      max: Double,
      avg: Double,
      avgIntervalNs: Long,
    ): CounterInfo {
      // Drop any path prefix and "#" suffix from the layer name for display.
      val cleanLayerName = layerName.substringAfterLast("/").substringBefore("#")
      // toLong() runs before abs(), so even Int.MIN_VALUE maps to a non-negative id
      // (2_147_483_648). The id therefore fits the low 32 bits that viewSql ORs into each
      // track_item_id. The raw layerName is hashed, so layers sharing a cleaned display name still
      // get distinct ids.
      return CounterInfo(
        // Stable hash of the layer name and metric suffix.
        id = kotlin.math.abs((layerName + type.idSuffix).hashCode().toLong()),
        type = CounterInfo.Type.Global,
        upid = 0,
        name = type.title,
        description = type.descriptionBuilder(cleanLayerName),
        unit = type.unit,
        interpolation = CounterInfo.Interpolation.Event,
        expectedTrackAverageIntervalNs = avgIntervalNs,
        minimum = min,
        maximum = max,
        average = avg,
        range = computeRange(min, max),
      )
    }

    /**
     * Computes the y-axis range for the counter chart.
     *
     * Includes 0 so the area-graph fill emerges from the zero baseline.
     */
    private fun computeRange(min: Double, max: Double): Range {
      // Include 0 in the range.
      val absoluteMin = kotlin.math.min(min, 0.0)
      // Avoid an empty range when the maximum is zero.
      val absoluteMax = if (max == 0.0) 1.0 else max
      // Examples: min 30, max 60 gives 0..60; min -5 gives -5..max; max 0 gives 0..1.
      return Range(absoluteMin, absoluteMax)
    }
  }

  /**
   * Each frame row yields one active slice, plus either an idle slice (pause above the freeze
   * threshold) or a zero-length trailing slice (last frame). The output columns are ts, dur, value
   * and id, ordered by ts.
   */
  override fun viewSql(): String {
    // The final frame's raw_dur_ns is 0, and the SQL guards it with raw_dur_ns > 0, so neither
    // formula divides by zero. Example: raw_dur_ns = 16_666_667 gives about 60 FPS, or 16.67 ms.
    val rawMetricValueFormula = if (metricType == MetricType.FPS) "1e9 / raw_dur_ns" else "raw_dur_ns / 1e6"
    // Frame Time uses no window, so every slice keeps its own unsmoothed duration.
    val smoothedValueSelectExpression = if (metricType == MetricType.FPS) "AVG(raw_value) OVER win_avg" else "raw_value"
    // With SMOOTHING_WINDOW_SIZE = 5 this is "4 PRECEDING AND CURRENT ROW". Each FPS value
    // averages the current frame and up to four earlier frames; the first frames average fewer
    // rows.
    val smoothingWindowClause = if (metricType == MetricType.FPS) {
      "\nWINDOW win_avg AS (ORDER BY ts ROWS BETWEEN ${SMOOTHING_WINDOW_SIZE - 1} PRECEDING AND CURRENT ROW)"
    } else ""

    // Example with a 16_666_667 ns expected frame: the freeze threshold is 166_666_670 ns and the
    // nominal duration is 16_666_667 ns. A frame followed 500 ms later by the next one gives an
    // active slice of 16.67 ms with its metric value, then a 0.0 idle slice of 483.33 ms. The idle
    // and trailing selects have mutually exclusive conditions, so id + 1 is emitted at most once
    // per frame and never repeats the active slice's id.
    return """
            WITH Config AS (
                -- Evaluates the freeze threshold using a 3-level fallback cascade:
                -- Level 1: Android 12+ Frame Timeline expected duration (dur * $FREEZE_THRESHOLD_FRAME_MULTIPLIER)
                -- Level 2: Hardware VSYNC counter period (resync_interval_ns * $FREEZE_THRESHOLD_FRAME_MULTIPLIER)
                -- Level 3: Default fallback freeze threshold ($DEFAULT_FREEZE_THRESHOLD_NS ns)
                SELECT COALESCE(
                    (SELECT dur * $FREEZE_THRESHOLD_FRAME_MULTIPLIER FROM expected_frame_timeline_slice WHERE dur > 0 LIMIT 1),
                    (SELECT CAST(value AS INT64) * $FREEZE_THRESHOLD_FRAME_MULTIPLIER FROM counter c JOIN track t ON c.track_id = t.id WHERE t.name = 'resync_interval_ns' LIMIT 1),
                    $DEFAULT_FREEZE_THRESHOLD_NS
                ) AS freeze_threshold_ns
            ),
            NominalFrame AS (
                -- Derives nominal single-frame duration (freeze_threshold_ns / $FREEZE_THRESHOLD_FRAME_MULTIPLIER)
                SELECT freeze_threshold_ns / $FREEZE_THRESHOLD_FRAME_MULTIPLIER AS nominal_dur_ns, freeze_threshold_ns
                FROM Config
            ),
            RawFrames AS (
                -- Computes raw inter-frame interval; defaults to 0 for the final frame in the trace
                SELECT
                    ts,
                    LEAD(ts, 1, ts) OVER win - ts AS raw_dur_ns,
                    -- Shift original ID to upper 32 bits and OR with counter ID to generate unique IDs per track.
                    (id << 32) | ${counter.id} AS track_item_id
                FROM $viewName
                WINDOW win AS (ORDER BY ts)
            ),
            FrameMetrics AS (
                -- Computes raw metric value (FPS frequency rate or Frame Time duration in ms)
                SELECT
                    ts,
                    raw_dur_ns,
                    CASE WHEN raw_dur_ns > 0 THEN $rawMetricValueFormula ELSE 0.0 END AS raw_value,
                    track_item_id
                FROM RawFrames
            ),
            SmoothedFrames AS (
                -- Applies rolling average smoothing (FPS) or passes through raw values (Frame Time)
                SELECT
                    ts,
                    raw_dur_ns,
                    $smoothedValueSelectExpression AS computed_value,
                    track_item_id
                FROM FrameMetrics$smoothingWindowClause
            ),
            SplitFrames AS (
                -- Active frame slice: bounded to nominal frame duration during freezes or trace end
                SELECT
                    ts,
                    CASE
                        WHEN raw_dur_ns = 0 THEN nominal_dur_ns
                        WHEN raw_dur_ns > freeze_threshold_ns THEN nominal_dur_ns
                        ELSE raw_dur_ns
                    END AS dur,
                    computed_value AS value,
                    track_item_id AS id
                FROM SmoothedFrames, NominalFrame

                UNION ALL

                -- Idle gap slice: emit 0.0 value for the idle duration of pauses exceeding freeze threshold
                SELECT
                    ts + nominal_dur_ns AS ts,
                    raw_dur_ns - nominal_dur_ns AS dur,
                    0.0 AS value,
                    track_item_id + 1 AS id
                FROM SmoothedFrames, NominalFrame
                WHERE raw_dur_ns > freeze_threshold_ns

                UNION ALL

                -- Trailing trace slice: emit 0-duration 0.0 slice at trace end so SingleCounterTrack forward-fills 0.0
                SELECT
                    ts + nominal_dur_ns AS ts,
                    0 AS dur,
                    0.0 AS value,
                    track_item_id + 1 AS id
                FROM SmoothedFrames, NominalFrame
                WHERE raw_dur_ns = 0
            )
            SELECT
                ts,
                dur,
                value,
                id
            FROM SplitFrames
            ORDER BY ts
        """.trimIndent()
  }
}
