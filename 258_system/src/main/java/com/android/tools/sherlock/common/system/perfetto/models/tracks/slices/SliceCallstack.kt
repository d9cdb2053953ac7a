/*
 * Holds a slice's begin and end callstacks as frame lists. callstackSql builds a query for one
 * Kind that walks the stack from root to leaf ordered by depth, and framesOf turns that query's
 * rows into StackFrames in the same order, reading columns by fixed index.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

data class SliceCallstack(val begin: List<StackFrame>, val end: List<StackFrame>) {

  val isEmpty
    get() = begin.isEmpty() && end.isEmpty()

  /**
   * Each value names the callstack column that callstackSql reads the callsite id from for that
   * side of the slice.
   */
  enum class Kind(val column: String) {
    BEGIN("callsite_id"),
    END("end_callsite_id")
  }

  data class StackFrame(val name: String, val sourceFile: String?, val lineNumber: Long?) {

    val displayText: String
      get() {
        // A null or empty sourceFile drops the location, and a line number is shown only alongside
        // a file, e.g. "foo", "A.kt", 12 gives "foo (A.kt:12)" while a null file gives just "foo".
        val location: String? =
          if (sourceFile.isNullOrEmpty()) {
            null
          } else if (lineNumber != null) {
            "$sourceFile:$lineNumber"
          } else {
            sourceFile
          }
        return if (location == null) name else "$name ($location)"
      }
  }

  companion object {
    /**
     * Shared value for a slice with no frames on either side.
     */
    val EMPTY: SliceCallstack = SliceCallstack(listOf(), listOf())

    /**
     * These indexes must match the order of callstackSql's SELECT list: name, sourceFile,
     * lineNumber.
     */
    private const val COL_NAME = 0
    private const val COL_SOURCE_FILE = 1
    private const val COL_LINE_NUMBER = 2

    private const val UNKNOWN_FRAME_NAME = "<unknown>"

    fun framesOf(result: QueryEngine.Result): List<StackFrame> {
      val frames: MutableList<StackFrame> = ArrayList()
      // A null name becomes UNKNOWN_FRAME_NAME so every frame stays displayable, while a null file
      // or line stays null.
      result.forEachRow { _, row ->
        frames.add(
          StackFrame(
            if (row.isNull(COL_NAME)) UNKNOWN_FRAME_NAME else row.getString(COL_NAME),
            if (row.isNull(COL_SOURCE_FILE)) null else row.getString(COL_SOURCE_FILE),
            if (row.isNull(COL_LINE_NUMBER)) null else row.getLong(COL_LINE_NUMBER)
          )
        )
      }
      return frames
    }

    /**
     * Returns a query that walks a slice's callstack.
     *
     * Using _graph_scan, the tree is walked from roots to leaves, ordered by depth.
     */
    fun callstackSql(sliceId: Long, kind: Kind): String =
      """
      INCLUDE PERFETTO MODULE callstacks.stack_profile;
      INCLUDE PERFETTO MODULE graphs.scan;

      WITH callstack AS MATERIALIZED (
        SELECT
          id,
          parent_id,
          name,
          source_file,
          line_number
        FROM _callstacks_for_stack_profile_samples!((
          SELECT ${kind.column} as callsite_id
          FROM __intrinsic_track_event_callstacks
          WHERE slice_id = ${sliceId}
            AND ${kind.column} IS NOT NULL
        ))
        ORDER BY id
      )
      SELECT name, source_file AS sourceFile, line_number AS lineNumber
      FROM _graph_scan!(
        (
          SELECT parent_id AS source_node_id, id AS dest_node_id
          FROM callstack
          WHERE parent_id IS NOT NULL
        ),
        (SELECT id, 0 AS depth FROM callstack WHERE parent_id IS NULL),
        (depth),
        (SELECT t.id, t.depth + 1 AS depth FROM ${"$"}table t)
      ) s
      JOIN callstack c USING (id)
      ORDER BY s.depth
      """
        .trimIndent()
  }
}
