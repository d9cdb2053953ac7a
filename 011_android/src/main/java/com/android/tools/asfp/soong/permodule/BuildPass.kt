package com.android.tools.asfp.soong.permodule

/**
 * Which pass of an IDE sync something belongs to: the main pass or the annotation-processors pass.
 */
enum class BuildPass {
  /**
   * Declaration order sets each constant's ordinal, so reordering changes ordinal().
   */
  MAIN,
  PROCESSORS,
}
