package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters

import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.views.utils.Range
import com.android.tools.sherlock.common.system.views.utils.Units
import kotlin.math.abs

/**
 * Counter track over the On Display events in displayViewName. min, max and avg are not computed
 * here; they are passed through into the CounterInfo and set the Y-axis range.
 */
class FrameMetricTrack(
  qe: QueryEngine,
  private val type: MetricType,
  private val displayViewName: String,
  layerName: String,
  min: Double,
  max: Double,
  avg: Double,
  avgIntervalNs: Long
) : SingleCounterTrack(qe, createSyntheticCounterInfo(layerName, type, min, max, avg, avgIntervalNs)) {

  /** Metric types supported by this track. */
  enum class MetricType(
    val idSuffix: String,
    val title: String,
    val unit: Units,
    val descriptionBuilder: (String) -> String
  ) {
    FPS(
      idSuffix = "_fps",
      title = "FPS",
      unit = Units.FPS,
      descriptionBuilder = { layer ->
        "Frames Per Second calculated from the duration of consecutive On Display events, smoothed over a " +
                "${SMOOTHING_WINDOW_SIZE}-frame rolling window for $layer"
      }
    ),
    FRAME_TIME(
      idSuffix = "_frametime",
      title = "Frame Time",
      unit = Units.MILLISECOND,
      descriptionBuilder = { layer ->
        "Raw frame duration in milliseconds calculated from the duration of On Display events for $layer"
      }
    )
  }

  /**
   * Returns the SQL query for this track.
   *
   * Computes frame FPS and Frame Time by analyzing On Display events:
   * 1. Frame timelines: It computes time between consecutive frames.
   * 2. Smoothing: For FPS, it uses a rolling average over the last frames.
   * 3. Freezes: It compares each pause against the freeze threshold duration.
   * 4. Broken intervals: If there is a pause that exceeds the freeze threshold duration,
   *    we break the visual drawing into multiple segments:
   *    - Active frame block spans exactly one nominal frame, leading up to the pause.
   *    - Idle gap segment draws 0.0 during the rest of the pause.
   *    - Trailing segment at the end of trace emits a 0-duration slice carrying 0.0 value.
   */
  override fun viewSql(): String {
    // A 16,666,667 ns interval gives about 60 FPS or about 16.67 ms. Zero intervals map to 0.0 in
    // the SQL, so the division never sees zero.
    val rawScalarFormula = if (type == MetricType.FPS) "1e9 / raw_dur_ns" else "raw_dur_ns / 1e6"
    val computedValueExpr = if (type == MetricType.FPS) "AVG(raw_value) OVER win_avg" else "raw_value"
    // The window covers SMOOTHING_WINDOW_SIZE rows, the current one plus 4 preceding. The first
    // frames average over fewer rows.
    val smoothingWindowClause = if (type == MetricType.FPS) {
      """
WINDOW win_avg AS (ORDER BY ts ROWS BETWEEN ${SMOOTHING_WINDOW_SIZE - 1} PRECEDING AND CURRENT ROW)"""
    } else ""

    // Worked example: expected frame dur 16,666,667 ns gives freeze_threshold 166,666,670 ns and
    // nominal 16,666,667 ns. A 300 ms gap yields a 16.67 ms active slice plus a 0.0 slice of about
    // 283.3 ms. The last frame has raw_dur 0 because LEAD defaults to ts. It therefore gets a
    // nominal-length slice plus a 0-duration 0.0 slice. Extra slices use track_item_id + 1 so they
    // differ from their row's active slice ID.
    return """
            WITH Config AS (
                -- Evaluates the freeze threshold using a 3-level fallback cascade:
                -- Level 1: Android 12+ Frame Timeline expected duration (dur * 10)
                -- Level 2: Hardware VSYNC counter period (resync_interval_ns * 10)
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
                FROM $displayViewName
                WINDOW win AS (ORDER BY ts)
            ),
            FrameMetrics AS (
                -- Computes raw metric value (FPS frequency rate or Frame Time duration in ms)
                SELECT
                    ts,
                    raw_dur_ns,
                    CASE WHEN raw_dur_ns > 0 THEN $rawScalarFormula ELSE 0.0 END AS raw_value,
                    track_item_id
                FROM RawFrames
            ),
            SmoothedFrames AS (
                -- Applies rolling average smoothing (FPS) or passes through raw values (Frame Time)
                SELECT
                    ts,
                    raw_dur_ns,
                    $computedValueExpr AS computed_value,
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

  companion object {
    /**
     * Also quoted in the FPS description text, so changing it keeps the text in step.
     */
    private const val SMOOTHING_WINDOW_SIZE = 5 // Rolling-average window size for FPS smoothing

    /** Freeze threshold is set to 10 times the nominal frame duration. */
    private const val FREEZE_THRESHOLD_FRAME_MULTIPLIER = 10
    private const val DEFAULT_NOMINAL_FRAME_DURATION_NS = 25_000_000L // 25ms, i.e. 40Hz
    /**
     * Used only when the trace has neither expected frame timeline slices nor a resync_interval_ns
     * counter. Divided by the multiplier, it gives a 25 ms nominal frame.
     */
    private const val DEFAULT_FREEZE_THRESHOLD_NS = 250_000_000L // 250ms fallback freeze threshold

    /** Helper to generate a synthetic CounterInfo for this track. */
    private fun createSyntheticCounterInfo(
      layerName: String,
      type: MetricType,
      min: Double,
      max: Double,
      avg: Double,
      avgIntervalNs: Long
    ): CounterInfo {
      // "a/b#1" becomes "b". Without "/" or "#", the name is kept whole on that side.
      val sanitizedLayerName = layerName.substringAfterLast("/").substringBefore("#")
      // The type suffix gives FPS and Frame Time for one layer different IDs. The abs of an Int
      // hash is at most 2^31, so it fits in the low 32 bits of the track_item_id built in the SQL.
      return CounterInfo(
        id = abs((layerName + type.idSuffix).hashCode().toLong()),
        type = CounterInfo.Type.Global,
        trackId = 0,
        name = type.title,
        description = type.descriptionBuilder(sanitizedLayerName),
        unit = type.unit,
        interpolation = CounterInfo.Interpolation.Event,
        freqNs = avgIntervalNs,
        min = min,
        max = max,
        avg = avg,
        valueRange = computeRange(min, max)
      )
    }

    /** Helper to compute the initial visibleRange of the Y-axis. */
    private fun computeRange(min: Double, max: Double): Range {
      val minBound = minOf(min, 0.0) // Axis starts at 0 if all values are above zero, otherwise from min.
      // An all-zero track would otherwise get a zero-height 0..0 range.
      val maxBound = if (max == 0.0) 1.0 else max
      return Range(minBound, maxBound)
    }
  }
}
