/*
 * Lets refreshLinkedProjectInVfs be passed around as a function of a Path.
 */
package com.android.altlang.rust.analyzer

import java.nio.file.Path

private class VfsRefresher(val refresher: RustAnalyzerSessionManager.Companion) : Function1<Path, Unit> {
  override fun invoke(path: Path) = refresher.refreshLinkedProjectInVfs(path)
}
