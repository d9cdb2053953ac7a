package com.android.tools.asfp.ninja

import java.nio.file.Path

/**
 * Result of parsing one top-level chunk. Compile statements are stored in raw form (with $var
 * tokens un-expanded). Deferred `subninja`/`include` directives are kept in [deferredIncludes],
 * each recording the position in [compiles] where its resolved compiles belong.
 */
internal class NinjaChunkResult(
  val compiles: MutableList<RawCompileStatement>,
  val subninjas: MutableList<ScopedPath>,
  val rawCopies: MutableList<RawCopyStatement>,
  val includedFiles: MutableList<Path>,
  val deferredIncludes: MutableList<DeferredInclude>,
  /** Scope state at the end of this chunk. */
  val endingScope: NinjaScope,
)
