package com.android.altlang.rust.analyzer

import java.nio.file.Path

/** Refreshes the VFS for a linked Rust project when the session manager is reset for tests. */
private class ResetForTestsRefresher(val refresher: RustAnalyzerSessionManager.Companion) : Function1<Path, Unit> {
  /**
   * Passes each path straight to the companion's VFS refresh of that linked project.
   */
  override fun invoke(path: Path) = refresher.refreshLinkedProjectInVfs(path)
}
