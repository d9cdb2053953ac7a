package com.android.tools.asfp.soong.graph

import java.nio.file.Path

/**
 * Because this is a data class, inputs with the same path compare unequal once the jdeps file's
 * modification time changes.
 */
data class GraphInputs(
  val jdeps: Path,
  /** The jdeps file's last-modified time. */
  val jdepsLastModified: Long,
)
