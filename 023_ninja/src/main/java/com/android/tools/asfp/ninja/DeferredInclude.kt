package com.android.tools.asfp.ninja

import java.nio.file.Path

/**
 * A `subninja` or `include` directive whose resolution is deferred until the referenced
 * file's statements are available.
 *
 * @param rawPath           the path text as written, before variable expansion
 * @param currentFile       the file containing the directive (used to resolve relative paths)
 * @param beforeScope       the scope state immediately BEFORE the directive's binding section
 *                          was applied
 * @param afterScope        the scope state immediately AFTER the binding section
 */
class DeferredInclude(
  val rawPath: String,
  val currentFile: Path,
  val beforeScope: NinjaScope,
  val afterScope: NinjaScope,
  /** Index into the compile list BEFORE which this include's resolved compiles should be inserted. */
  val insertCompileIndex: Int,
)
