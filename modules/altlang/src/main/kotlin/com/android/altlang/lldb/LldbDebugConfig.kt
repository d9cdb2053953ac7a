package com.android.altlang.lldb

import java.nio.file.Path

/**
 * An LLDB debug setup before it is put into lldb-dap's launch/attach arguments: the platform to select (e.g.
 * `remote-android`, null for the host), search paths, source map and the command lists of each phase.
 */
data class LldbDebugConfig(
  val platform: String? = null,
  val initCommands: List<String> = emptyList(),
  val preRunCommands: List<String> = emptyList(),
  val postRunCommands: List<String> = emptyList(),
  val debugFileSearchPaths: List<Path> = emptyList(),
  val execSearchPaths: List<Path> = emptyList(),
  val sourceMap: Map<String, String> = emptyMap(),
  val rustVisualizerPaths: List<Path> = emptyList(),
  val debugDylibsDir: Path? = null,
)
