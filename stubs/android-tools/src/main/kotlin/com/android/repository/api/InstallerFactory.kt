// Stand-in for the SDK repository library's com.android.repository.api.InstallerFactory.
package com.android.repository.api

fun interface InstallerFactory {
  fun createInstaller(remote: RemotePackage, repoManager: RepoManager, downloader: Downloader): Installer
}
