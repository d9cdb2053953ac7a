package com.android.tools.asfp.ninja

/** Raw compile row from ninja parsing. */
data class CompileRow(
  val source: String,
  val module: String,
  val variant: String,
  val moduleType: String,
  val moduleDir: String,
  val compiler: String,
  val flags: List<String>,
  val flagGroupId: Int,
) {
  /**
   * Full argument vector for this compile command: [compiler] followed by
   * every flag, or just the flags when there is no compiler.
   */
  val arguments: List<String>
    get() {
      // With no compiler, the flags already form the whole argument vector, so they are returned
      // as is.
      if (compiler.isEmpty()) return flags
      // Capacity covers the compiler plus every flag.
      return buildList(flags.size + 1) {
        add(compiler)
        addAll(flags)
      }
    }
}
