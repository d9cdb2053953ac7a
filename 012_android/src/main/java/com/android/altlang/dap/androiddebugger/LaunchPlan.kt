/*
 * Represents a launch as either native, with a Java session mode and optional process identity, or
 * Java-only.
 */
package com.android.altlang.dap.androiddebugger

sealed interface LaunchPlan {
    data class Native(
        val javaSession: JavaSessionMode,
        val identity: ProcessIdentity?,
    ) : LaunchPlan

    data object JavaOnly : LaunchPlan
}
