package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.permodule.BuildPass
import com.android.tools.asfp.soong.permodule.RequestedModules
import com.android.tools.asfp.soong.permodule.buildTargets
import com.android.tools.asfp.soong.permodule.resolutionClosure
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Declares the build targets needed to resolve [ideModule] and marks [declared] once done.
 */
internal suspend fun DependencyBuildService.redeclareIfLackedSubmission(
  ideModule: String,
  declared: AtomicBoolean,
) {
  projectState.lock.withLock {
    // Without a loaded model nothing is declared and declared stays false.
    val model = projectState.result?.model ?: return
    val scopedTargets =
      model
        .resolutionClosure(ideModule)
        .map { it.value }
        .toHashSet()
        .takeIf { it.isNotEmpty() } ?: return
    // One target list per BuildPass, all computed from the same closure.
    val scopedBuilds =
      BuildPass.entries.associateWith { pass ->
        model.buildTargets(RequestedModules.of(scopedTargets), pass)
      }
    // Collected before the declaration; once declared, these are no longer tracked as lacking files.
    val lackingAmongRequested = modulesLackingFilesOnDiskAmong(model, scopedBuilds)
    declareLocked(model, scopedBuilds.values.flatten())
    // Set while still holding projectState.lock, before modulesLackingFiles is pruned.
    declared.set(true)
    synchronized(lock) { modulesLackingFiles.removeAll(lackingAmongRequested) }
  }
}
