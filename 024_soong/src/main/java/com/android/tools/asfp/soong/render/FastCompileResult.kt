package com.android.tools.asfp.soong.render

import java.nio.file.Path

/**
 * Sealed, so a `when` over results can be exhaustive; adding a case forces every such `when` to
 * handle it.
 */
sealed interface FastCompileResult {
  /**
   * Unlike Compiled, overlayJar may be null here, so callers must handle an up-to-date result with
   * no jar; durationMs defaults to 0.
   */
  data class UpToDate(
    val overlayJar: Path?,
    val durationMs: Long = 0,
    /**
     * Upstream modules reported as stale. Empty when none are.
     */
    val staleUpstream: List<String> = emptyList(),
  ) : FastCompileResult

  data class Compiled(
    val overlayJar: Path,
    val compiledModules: List<String>,
    val durationMs: Long,
    /**
     * See [UpToDate.staleUpstream]. Same semantics for the compiled path.
     */
    val staleUpstream: List<String> = emptyList(),
  ) : FastCompileResult

  /**
   * kind defaults to MISSING_BINARY_DEPS, so any other cause must be passed explicitly.
   */
  data class NeedsFullBuild(
    val goals: List<String>,
    val reason: String,
    val kind: NeedsFullBuildKind = NeedsFullBuildKind.MISSING_BINARY_DEPS,
  ) : FastCompileResult

  data class CompilationFailed(
    val module: String,
    val diagnostics: List<FastCompileDiagnostic>,
    val rawOutput: String,
    val durationMs: Long,
    /** See [UpToDate.staleUpstream]. Same semantics for the compile-failed path. */
    val staleUpstream: List<String> = emptyList(),
  ) : FastCompileResult

  /** The fast-compile lock at [lockFile] is held elsewhere. */
  data class Busy(val lockFile: Path) : FastCompileResult
}
