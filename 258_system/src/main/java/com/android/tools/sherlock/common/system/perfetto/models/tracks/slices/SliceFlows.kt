/*
 * Builds a SQL query over the flows preceding and following a slice, then reads its rows into Flow
 * objects that pair a begin and an end endpoint. of() reads columns by fixed position through
 * ColIdx rather than by name, so it expects a result produced by the flowsSql query. The SELECT
 * order there must stay aligned with ColIdx.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

/**
 * Data class representing a list of flows, from and to a specific slice.
 */
data class SliceFlows(val sliceId: Long, val flows: List<Flow>) {
  companion object {
    /**
     * Sentinel with slice ID -1 and no flows, returned for any empty result whatever origin slice
     * ID was requested.
     */
    val EMPTY: SliceFlows = SliceFlows(-1, emptyList())

    /**
     * Creates a [SliceFlows] from a [Result], for a given origin slice ID.
     */
    fun of(result: QueryEngine.Result, originSliceId: Long): SliceFlows {
      if (result.numRows == 0) return EMPTY

      val flows = mutableListOf<Flow>()
      // Each row becomes one flow. Thread and process labels may be null, because the LEFT JOINs
      // give NULL when a slice's track is not a thread track, and concatenating NULL yields NULL.
      result.forEachRow { i, row ->
        val begin = FlowEndpoint(
          row.getLong(ColIdx.BEGIN_SLICE_ID),
          row.getLong(ColIdx.BEGIN_TRACK_ID),
          row.getString(ColIdx.BEGIN_SLICE_NAME),
          row.getLong(ColIdx.BEGIN_SLICE_START_TS),
          row.getLong(ColIdx.BEGIN_SLICE_END_TS),
          row.getInt(ColIdx.BEGIN_SLICE_DEPTH),
          if (row.isNull(ColIdx.BEGIN_THREAD_NAME)) null else row.getString(ColIdx.BEGIN_THREAD_NAME),
          if (row.isNull(ColIdx.BEGIN_PROCESS_NAME)) null else row.getString(ColIdx.BEGIN_PROCESS_NAME)
        )

        val end = FlowEndpoint(
          row.getLong(ColIdx.END_SLICE_ID),
          row.getLong(ColIdx.END_TRACK_ID),
          row.getString(ColIdx.END_SLICE_NAME),
          row.getLong(ColIdx.END_SLICE_START_TS),
          row.getLong(ColIdx.END_SLICE_END_TS),
          row.getInt(ColIdx.END_SLICE_DEPTH),
          if (row.isNull(ColIdx.END_THREAD_NAME)) null else row.getString(ColIdx.END_THREAD_NAME),
          if (row.isNull(ColIdx.END_PROCESS_NAME)) null else row.getString(ColIdx.END_PROCESS_NAME)
        )

        // The last field is the gap from the begin slice's end to the end slice's start: a begin
        // ending at 150 and an end starting at 400 give 250, and overlapping slices give a
        // negative value.
        flows
          .add(Flow(row.getLong(ColIdx.FLOW_ID), begin, end, end.sliceStartTs - begin.sliceEndTs))
      }

      return SliceFlows(originSliceId, flows)
    }

    /**
     * Creates the SQL query that selects the flows related to a specific slice.
     */
    fun flowsSql(sliceId: Long): String {
      // Combines the PRECEDING_FLOW and FOLLOWING_FLOW table functions for the slice; UNION ALL
      // keeps any row that appears in both.
      val connectedFlows = """
        (SELECT * FROM PRECEDING_FLOW($sliceId)
        UNION ALL
        SELECT * FROM FOLLOWING_FLOW($sliceId))
        """.trimIndent()

      // End timestamps are computed as ts + dur. Thread and process labels render as "name (tid)"
      // and "name (pid)", and the column order here must match ColIdx.
      return """
      SELECT
        f.id AS flowId,
        
        t1.id AS beginSliceId,
        t1.track_id AS beginTrackId,
        t1.name AS beginSliceName,
        t1.ts AS beginSliceStartTs,
        (t1.ts + t1.dur) AS beginSliceEndTs,
        t1.depth as beginDepth,
        (thread_out.name || ' (' || thread_out.tid || ')') AS beginThreadName,
        (process_out.name || ' (' || process_out.pid || ')') AS beginProcessName,

        t2.id AS endSliceId,
        t2.track_id AS endTrackId,
        t2.name AS endSliceName,
        t2.ts AS endSliceStartTs,
        (t2.ts + t2.dur) AS endSliceEndTs,
        t2.depth as endDepth,
        (thread_in.name || ' (' || thread_in.tid || ')') AS endThreadName,
        (process_in.name || ' (' || process_in.pid || ')') AS endProcessName

      FROM $connectedFlows f
      JOIN slice t1 ON f.slice_out = t1.id
      JOIN slice t2 ON f.slice_in = t2.id
      LEFT JOIN thread_track track_out ON track_out.id = t1.track_id
      LEFT JOIN thread thread_out ON thread_out.utid = track_out.utid
      LEFT JOIN process process_out ON process_out.upid = thread_out.upid
      LEFT JOIN thread_track track_in ON track_in.id = t2.track_id
      LEFT JOIN thread thread_in ON thread_in.utid = track_in.utid
      LEFT JOIN process process_in ON process_in.upid = thread_in.upid
    """.trimIndent()
    }

    /**
     * Zero-based positions of the flowsSql columns; reordering the SELECT list requires updating
     * these in step.
     */
    private object ColIdx {
      // Flow
      const val FLOW_ID = 0

      // From
      const val BEGIN_SLICE_ID = 1
      const val BEGIN_TRACK_ID = 2
      const val BEGIN_SLICE_NAME = 3
      const val BEGIN_SLICE_START_TS = 4
      const val BEGIN_SLICE_END_TS = 5
      const val BEGIN_SLICE_DEPTH = 6
      const val BEGIN_THREAD_NAME = 7
      const val BEGIN_PROCESS_NAME = 8

      // To
      const val END_SLICE_ID = 9
      const val END_TRACK_ID = 10
      const val END_SLICE_NAME = 11
      const val END_SLICE_START_TS = 12
      const val END_SLICE_END_TS = 13
      const val END_SLICE_DEPTH = 14
      const val END_THREAD_NAME = 15
      const val END_PROCESS_NAME = 16
    }
  }
}
