/*
 * A closed set of record kinds: one wraps a full module, while two carry only a path.
 */
package com.android.tools.asfp.cxx

/**
 * Sealed, so a when over these three kinds can be exhaustive without an else branch.
 */
sealed interface ModuleBpCcDepsRecord {
    data class ModuleRecord(
        val module: ModuleBpCcDepsModule,
    ) : ModuleBpCcDepsRecord

    data class ClangCRecord(
        val path: String,
    ) : ModuleBpCcDepsRecord

    data class ClangCppRecord(
        val path: String,
    ) : ModuleBpCcDepsRecord
}
