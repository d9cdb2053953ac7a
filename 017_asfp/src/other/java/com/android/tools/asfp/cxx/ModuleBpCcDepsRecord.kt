package com.android.tools.asfp.cxx

// Records streamed from the module_bp_cc_deps JSON file.
sealed interface ModuleBpCcDepsRecord {
    data class ModuleRecord(val module: ModuleBpCcDepsModule): ModuleBpCcDepsRecord
    /**
     * Carries the value of the top-level "clang" key.
     */
    data class ClangCRecord(val path: String): ModuleBpCcDepsRecord
    data class ClangCppRecord(val path: String): ModuleBpCcDepsRecord
}
