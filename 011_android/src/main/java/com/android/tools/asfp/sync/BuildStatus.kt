package com.android.tools.asfp.sync

/** How a sync's dependency build ended: built, not run (lazy mode or builds turned off), or failed. */
enum class BuildStatus {
  SUCCESS,
  SKIPPED,
  FAILED,
}
