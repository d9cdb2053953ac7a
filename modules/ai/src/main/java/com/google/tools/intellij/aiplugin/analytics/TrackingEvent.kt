package com.google.tools.intellij.aiplugin.analytics

import com.google.api.client.http.HttpHeaders

/** What usage tracking reads from the server's answers. */
object TrackingEvent {
  private const val TRACE_ID_HEADER = "x-cloudaicompanion-trace-id"

  /** The trace id the server gave the answer, or "" when it gave none. */
  fun getTraceId(headers: HttpHeaders): String = headers.getFirstHeaderStringValue(TRACE_ID_HEADER) ?: ""
}
