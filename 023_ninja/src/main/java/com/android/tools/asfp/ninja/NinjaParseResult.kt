package com.android.tools.asfp.ninja

import java.nio.file.Path

/**
 * Result of one parse: compile edges, raw file copies and tracked paths.
 */
data class NinjaParseResult(
    val compiles: List<ParsedCompile>,
    val rawFileCopies: Map<String, String>,
    val trackedFiles: List<Path>,
    // Number of bytes read during the parse.
    val bytesRead: Long,
)
