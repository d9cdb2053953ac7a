package com.android.tools.asfp.soong

// Broad type of module
enum class ModuleType {
  SOURCE,
  TEST,
  /**
   * Catch-all for modules that fit neither SOURCE nor TEST.
   */
  UNKNOWN,
}
