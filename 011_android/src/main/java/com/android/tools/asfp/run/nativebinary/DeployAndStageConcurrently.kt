package com.android.tools.asfp.run.nativebinary

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Launches `stage` as a child job, runs `deploy`, then joins the stage job and returns both results.
internal class DeployAndStageConcurrently<Staged>(
    private val deployBlock: suspend () -> Staged?,
    private val stagedRef: AtomicReference<Staged?>,
    private val stageBlock: suspend () -> Staged,
) {
    suspend fun run(): Pair<Staged?, Staged?> = coroutineScope {
        // Staging runs alongside the deploy block rather than after it.
        val stageJob = launch { StageJobAction(stagedRef, stageBlock).run() }
        val deployed = deployBlock()
        // Wait for staging to finish before reading its result.
        stageJob.join()
        // This throws IllegalStateException if the staged result stored is null.
        Pair(deployed, checkNotNull(stagedRef.get()))
    }
}
