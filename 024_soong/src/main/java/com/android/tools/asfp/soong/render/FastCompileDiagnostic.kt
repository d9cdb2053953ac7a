package com.android.tools.asfp.soong.render

import java.nio.file.Path

/** A structured diagnostic parsed from kotlinc/javac output. */
data class FastCompileDiagnostic(
  val file: Path?,
  val line: Int?,
  val column: Int?,
  val message: String,
  val severity: String = "ERROR",
)
