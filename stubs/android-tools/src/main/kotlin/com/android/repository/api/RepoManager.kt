// Stand-in for the SDK repository library's com.android.repository.api.RepoManager. No SDK repository can be
// reached from here, so after loading it offers no remote packages.
package com.android.repository.api

import java.io.File

class RepoManager(val sdkRoot: File) {
  var packages: RepositoryPackages = RepositoryPackages()
    private set

  fun getSources(downloader: Downloader?, progress: ProgressIndicator, forceRefresh: Boolean) = emptyList<Any>()

  fun loadSynchronously(cacheExpirationMs: Long, runner: ProgressRunner, downloader: Downloader?): Boolean {
    packages = RepositoryPackages()
    return true
  }

  /** Whether the packages are to be loaded again. */
  var isValid: Boolean = false
    private set

  fun markInvalid() {
    isValid = false
  }

  /** Loads the packages again; [settings] stands for the repository's settings controller, unused here. */
  fun loadSynchronously(cacheExpirationMs: Long, progress: ProgressIndicator, downloader: Downloader?, settings: Any?): Boolean {
    packages = RepositoryPackages()
    isValid = true
    return true
  }

  companion object {
    const val DEFAULT_EXPIRATION_PERIOD_MS: Long = 24 * 60 * 60 * 1000L
  }
}
