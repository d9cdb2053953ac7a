/*
 * Holds the clang C and C++ records together with per-module cc dependency records keyed by
 * string.
 */
package com.android.tools.asfp.soong

import com.android.tools.asfp.cxx.ModuleBpCcDepsModule
import com.android.tools.asfp.cxx.ModuleBpCcDepsRecord

data class SoongCcdeps(
  val clangCRecord: ModuleBpCcDepsRecord.ClangCRecord,
  val clangCppRecord: ModuleBpCcDepsRecord.ClangCppRecord,
  val moduleRecords: Map<String, ModuleBpCcDepsModule>
)
