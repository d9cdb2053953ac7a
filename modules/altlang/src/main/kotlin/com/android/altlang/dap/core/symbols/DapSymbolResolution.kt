package com.android.altlang.dap.core.symbols

import java.nio.file.Path

/**
 * Where an image's code ([objectFile]) and debug information ([symbolFile]) were found, with the [steps] taken;
 * [exact] when every step was checked here (no lookup the adapter makes elsewhere).
 */
data class DapSymbolResolution(
  val objectFile: Path?,
  val symbolFile: Path?,
  val objectFileHasDebugInfo: Boolean,
  val steps: List<DapSymbolStep>,
  val exact: Boolean,
  /** The build id of the image that was looked up, when it has one. */
  val buildId: String? = null,
) {
  val hasSymbols: Boolean
    get() = symbolFile != null || (objectFile != null && objectFileHasDebugInfo)
}
