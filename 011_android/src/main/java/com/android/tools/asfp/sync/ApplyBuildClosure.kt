package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.graph.SoongModuleId
import com.android.tools.asfp.soong.permodule.PerModuleProjectModel

/** Records [closure] as requested, marks the modules as cancelled and re-declares the loaded model. */
private suspend fun DependencyBuildService.applyBuildClosure(
  requested: RequestedModulesStore,
  closure: Set<SoongModuleId>,
  batched: Collection<String>,
  followers: Set<String>,
  loaded: PerModuleProjectLoader.Result,
) {
  requested.add(closure.map { it.id })
  // Replaces the previous followers set rather than merging into it, under [lock].
  synchronized(lock) { following = followers }
  // Tag the IDE modules plus [followers] as [CANCELLED].
  outcomes.record(batched + followers, DependencyOutcome(DependencyOutcome.Result.CANCELLED, System.currentTimeMillis()))
  // Runs only after the outcomes above are recorded.
  declareLocked(loaded.model)
}
