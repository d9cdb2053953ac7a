package com.android.tools.asfp.cxx

/** Outcome of a Rust project sync. */
enum class RustProjectSyncOutcome {
  SUPERSEDED,
  UNCHANGED,
  WRITTEN,
  CLEARED,
}
