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
) {
  val hasSymbols: Boolean
    get() = symbolFile != null || (objectFile != null && objectFileHasDebugInfo)
}
