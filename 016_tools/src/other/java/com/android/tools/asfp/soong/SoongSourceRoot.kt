/*
 * Holds one source root path with optional listed files, a module type defaulting to SOURCE, and
 * flags describing its content.
 */
package com.android.tools.asfp.soong

import java.nio.file.Path

data class SoongSourceRoot(
  val path: Path,
  val sourceFiles: List<Path> = listOf(),
  val type: ModuleType = ModuleType.SOURCE,
  val isJar: Boolean = false,
  val isGenerated: Boolean = false,
  val packagePrefix: String? = null,
  val isNative: Boolean = false,
)
