package com.android.tools.asfp.sync

private class RestoreModeCheck(
  private val state: SoongSyncState,
  private val manager: SoongSyncManager,
) {
  /**
   * True when the store for the current mode restored the project.
   */
  suspend fun run(): Boolean {
    // Modes are mutually exclusive: a per-module project
    // is restored only from its per-module cache, any
    // other project from the artifact snapshot or, if
    // that misses, from the build artifacts. There is no
    // fall back from one store kind to the other.
    val ok = if (state.mode.perModule) {
      manager.restorePerModule(state)
    } else {
      // || short-circuits, so build artifacts are read only when the snapshot restore returns
      // false.
      manager.restoreFromSnapshot() || manager.restoreFromBuildArtifacts(state)
    }
    return ok
  }
}
