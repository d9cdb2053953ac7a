package com.android.studio.ml

/** What an `.aiexclude` rule blocked, reported to [MetricsReporter]; a field left null was not blocked here. */
data class AiExcludeEvent(
  val pasteBlocked: Boolean? = null,
  val intentionActionBlocked: Boolean? = null,
  val passiveActionBlocked: Boolean? = null,
  val contextBlocked: Boolean? = null,
)
