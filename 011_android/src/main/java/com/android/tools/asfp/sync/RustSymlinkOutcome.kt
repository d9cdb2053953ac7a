package com.android.tools.asfp.sync

/**
 * Outcome of the Rust mixed-build symlink setup.
 */
enum class RustSymlinkOutcome {
  ASFP_READY,

  SOONG_FALLBACK,

  DEFERRED_TO_NATIVE_SETUP,

  MISSING,
}
