package com.android.tools.asfp.soong.render

import java.nio.file.Path

/**
 * Seam over `kotlinc`.
 *
 * An implementation that overrides only [compileKotlin] keeps compiling — the cancellable
 * overload has a default that delegates to it.
 */
interface KotlinCompilerRunner {
  /** Whether `kotlinc` can be invoked at all. */
  fun isAvailable(buildTop: Path): Boolean = true

  /**
   * Compiles [sources] using [args] (kotlinc CLI options).
   */
  fun compileKotlin(buildTop: Path, args: List<String>, sources: List<Path>): CompilerRunResult

  /**
   * Cancellable compile. The default ignores [cancellation] and delegates to the plain
   * overload.
   */
  fun compileKotlin(
    buildTop: Path,
    args: List<String>,
    sources: List<Path>,
    cancellation: FastCompileCancellation,
  ): CompilerRunResult = compileKotlin(buildTop, args, sources)
}
