package com.google.tools.aiplugin.editor.prediction

import java.nio.file.Path
import kotlin.time.Duration

/** A prediction about next document modifications. */
data class Prediction(
  val reason: String,
  val path: Path,
  val stamp: Long,
  val diff: Diff,
  val result: String,
  val duration: Duration,
)
