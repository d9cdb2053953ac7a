package com.android.studio.ml

/** What the user did with the results of one transform session, in order, for its service to report. */
class TransformSessionReport(private val events: List<TransformResultEvent>) {
  fun allEvents(): List<TransformResultEvent> = events
}
