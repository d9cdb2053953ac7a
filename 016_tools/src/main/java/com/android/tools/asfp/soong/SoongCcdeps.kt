package com.android.tools.asfp.soong

import com.android.tools.asfp.cxx.ModuleBpCcDepsModule
import com.android.tools.asfp.cxx.ModuleBpCcDepsRecord

/**
 * Wraps the clang records of a [ModuleBpCcDepsRecord] together with a lookup
 * map ([moduleRecords]) of its modules.
 */
data class SoongCcdeps(
    val clangCRecord: ModuleBpCcDepsRecord.ClangCRecord,
    val clangCppRecord: ModuleBpCcDepsRecord.ClangCppRecord,
    val moduleRecords: Map<String, ModuleBpCcDepsModule>
)
