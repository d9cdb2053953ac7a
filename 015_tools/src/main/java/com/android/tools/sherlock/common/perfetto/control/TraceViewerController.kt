package com.android.tools.sherlock.common.perfetto.control

/**
 * Drives a loaded trace viewer: runs trace queries and reads/mutates the trace UI. [viewerId]
 * identifies the viewer this controller belongs to.
 */
interface TraceViewerController {
  /** Identifies the trace-view tab this controller drives. */
  val viewerId: String

  suspend fun runQuery(sql: String, maxRows: Int): TraceQueryResult

  suspend fun getState(): TraceStateSnapshot

  suspend fun getVisibleTracks(): List<VisibleTrack>

  /**
   * Fields of change left null or empty keep that part of the view; the problems met are returned.
   */
  suspend fun applyView(change: TraceViewChange): List<TraceViewChangeProblem>
}

/** Message reported when the tab showing [fileName] has been closed. */
fun tabClosedMessage(fileName: String): String = "The tab of '$fileName' was closed."
