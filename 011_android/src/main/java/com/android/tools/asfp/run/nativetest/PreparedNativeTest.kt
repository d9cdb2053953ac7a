package com.android.tools.asfp.run.nativetest

import com.intellij.execution.ExecutionException

/** A native test module as prepared for debugging. */
internal data class PreparedNativeTest(
    val configuration: TradefedModuleConfiguration,
    val runner: NativeTestRunner,
    /** The module's test object. */
    val test: TradefedObject,
    /** Every test binary Tradefed runs for the module. */
    val binaries: List<String>,
    /** Number of collected tests, or null if unknown. */
    val collectedTests: Int?,
) {
    /**
     * The binary whose file name is [module], else the only binary; throws when there is none or
     * no single one to pick.
     */
    fun binary(module: String): String {
        // A name match wins even among several binaries; two binaries with that file name give
        // null and fall through.
        binaries.singleOrNull { it.substringAfterLast('/') == module }?.let { return it }
        // A lone binary is used even when its file name differs from the module.
        binaries.singleOrNull()?.let { return it }
        if (binaries.isEmpty()) throw ExecutionException(
            "Tradefed ran no test binary for '$module'. See the Soong Build console.",
        )
        // Reached only with two or more binaries and no single name match.
        throw ExecutionException(
            "Tradefed runs several binaries for '$module', and the debugger launches one: ${binaries.joinToString()}",
        )
    }
}
