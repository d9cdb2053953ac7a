package com.android.altlang.compdb

import java.io.File

/** One parsed `#include` search path. */
data class CompilerSearchPath(
  val dir: File,
  val quotedOnly: Boolean,
  val searchGroup: CompilerSearchPaths.SearchGroup,
)
