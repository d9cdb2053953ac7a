/*
 * Streams the ccdeps file once, keeping its C and C++ clang records and a name-indexed map of
 * module records, then bundles all three into a SoongCcdeps.
 */
package com.android.tools.asfp.soong

import com.android.tools.asfp.cxx.ModuleBpCcDepsModule
import com.android.tools.asfp.cxx.ModuleBpCcDepsRecord
import com.android.tools.asfp.cxx.streamModuleBpCcDeps
import java.nio.file.Path

/**
 * Parse the given ccdeps file
 */
fun parseCcdeps(ccdepsPath: Path): SoongCcdeps {
  // Both records must appear in the file, or reading them at the return throws; a later record of
  // the same kind replaces an earlier one.
  lateinit var clangC: ModuleBpCcDepsRecord.ClangCRecord
  lateinit var clangCpp: ModuleBpCcDepsRecord.ClangCppRecord
  val moduleRecords = mutableMapOf<String, ModuleBpCcDepsModule>()

  streamModuleBpCcDeps(ccdepsPath.toFile()) { record ->
    when (record) {
      is ModuleBpCcDepsRecord.ClangCRecord -> clangC = record
      is ModuleBpCcDepsRecord.ClangCppRecord -> clangCpp = record
      is ModuleBpCcDepsRecord.ModuleRecord -> {
        val moduleVal = record.module;
        // A repeated module name keeps only the last record seen.
        moduleRecords[moduleVal.module_name] = moduleVal
      }
    }
  }

  return SoongCcdeps(clangC, clangCpp, moduleRecords)
}
