/*
 * Runs the staging block and publishes its result through the shared reference for a later reader.
 */
package com.android.tools.asfp.run.nativebinary

import java.util.concurrent.atomic.AtomicReference

internal class StageJobAction<Staged>(
    private val stagedRef: AtomicReference<Staged?>,
    private val stageBlock: suspend () -> Staged,
) {
    suspend fun run() {
        stagedRef.set(stageBlock())
    }
}
