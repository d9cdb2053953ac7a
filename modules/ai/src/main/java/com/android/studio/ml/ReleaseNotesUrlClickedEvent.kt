package com.android.studio.ml

/** The release notes were opened from [source], reported to [MetricsReporter]. */
data class ReleaseNotesUrlClickedEvent(val source: String)
