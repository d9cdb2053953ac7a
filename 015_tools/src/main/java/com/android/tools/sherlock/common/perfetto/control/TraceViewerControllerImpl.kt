package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceComponent

/**
 * The [TraceViewerController] implementation, composing the helpers [TraceQuery],
 * [TraceViewReader] and [TraceSetView].
 *
 * [qe] is this viewer's QueryEngine. [isViewerClosed] reports whether this viewer's tab has been
 * closed and is passed to [TraceQuery].
 */
class TraceViewerControllerImpl(
  qe: QueryEngine,
  isViewerClosed: () -> Boolean,
  findCurrentTrace: () -> TraceComponent,
  override val viewerId: String,
) : TraceViewerController {
  /**
   * Only query work receives isViewerClosed; reading and changing the view go through
   * findCurrentTrace.
   */
  private val traceQuery = TraceQuery(qe, isViewerClosed)
  private val traceViewReader = TraceViewReader(findCurrentTrace)
  /**
   * Declared after traceQuery and traceViewReader because property initializers run in order, so
   * those shared instances already exist here.
   */
  private val traceSetView = TraceSetView(findCurrentTrace, traceQuery, traceViewReader)

  override suspend fun runQuery(sql: String, maxRows: Int): TraceQueryResult =
    traceQuery.runQuery(sql, maxRows)

  override suspend fun getState(): TraceStateSnapshot = traceViewReader.getState()

  override suspend fun getVisibleTracks(): List<VisibleTrack> = traceViewReader.getVisibleTracks()

  override suspend fun applyView(change: TraceViewChange): List<TraceViewChangeProblem> =
    traceSetView.applyView(change)
}
