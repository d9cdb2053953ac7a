package com.android.tools.asfp.cxx

import java.nio.file.Path

/** Summary of one Rust project generation. */
data class RustProjectGenerationResult(
  val outputPath: Path,
  val crateCount: Int,
  val sysrootCrateCount: Int,
  val prunedUnbuiltCount: Int,
  // Whether the output was written to disk.
  val written: Boolean,
)
