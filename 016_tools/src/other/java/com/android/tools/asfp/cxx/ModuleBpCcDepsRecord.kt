package com.android.tools.asfp.cxx

/** Represents each line of output that can be output by this tool. */
sealed interface ModuleBpCcDepsRecord {
    /**
     * Information about the c_device tool being used (which is used by .c files in cmakelists).
     *
     * Example value:
     * ```
     * ClangCRecord("/usr/lib/llvm-9/bin/clang")
     * ```
     */
    data class ClangCRecord(
        val path: String
    ) : ModuleBpCcDepsRecord

    /**
     * Information about the cc tool being used (which is used by .cc files in cmakelists).
     *
     * Example value:
     * ```
     * ClangCppRecord("/usr/lib/llvm-9/bin/clang++")
     * ```
     */
    data class ClangCppRecord(
        val path: String
    ) : ModuleBpCcDepsRecord

    /**
     * Information from the cc module from bp file that is needed to build.
     */
    data class ModuleRecord(val module: ModuleBpCcDepsModule) : ModuleBpCcDepsRecord

}
