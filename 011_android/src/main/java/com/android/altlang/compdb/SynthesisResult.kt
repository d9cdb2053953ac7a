package com.android.altlang.compdb

import java.nio.file.Path

/**
 * Outcome of a compile-commands synthesis run.
 *
 * @property compDbFile path to the written `compile_commands.json`
 * @property entryCount number of entries emitted
 * @property compilers set of distinct compiler binaries observed
 * @property changed whether the written file differs from the previous one
 * @property effectiveCommands per-path effective compile command record
 * @property referencedRspNames logical names of fragments referenced by consumed compile lines
 */
data class SynthesisResult(
  val compDbFile: Path,
  val entryCount: Int,
  val compilers: Set<String>,
  val changed: Boolean,
  val effectiveCommands: Map<Path, EffectiveCompileCommand>,
  val referencedRspNames: Set<String> = emptySet(),
) {
  /**
   * Lets callers without per-path records build a result; effectiveCommands and referencedRspNames
   * are then empty, so lookups in them find nothing rather than fail.
   */
  constructor(compDbFile: Path, entryCount: Int, compilers: Set<String>, changed: Boolean) :
    this(compDbFile, entryCount, compilers, changed, emptyMap(), emptySet())
}
