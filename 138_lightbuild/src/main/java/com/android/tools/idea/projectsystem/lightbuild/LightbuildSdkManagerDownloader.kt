/*
 * Installs a Lightbuild distribution as the Android SDK component "build;lightbuild;<version>"
 * through the SDK manager. download wraps tryToDownload and turns its false result into an
 * exception, so callers either get true or see a throw. tryToDownload chooses an SDK, loads the
 * repository synchronously, looks up the remote package and runs the installer's prepare and
 * complete steps in order, reporting progress through outputListener.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.repository.api.RepoManager
import com.android.tools.idea.progress.StudioLoggerProgressIndicator
import com.android.tools.idea.progress.StudioProgressRunner
import com.android.tools.idea.sdk.AndroidSdks
import com.android.tools.idea.sdk.StudioDownloader
import com.android.tools.idea.sdk.install.StudioSdkInstallerUtil
import org.melrator.android.cli.distribution.LumeDistributionDownloader

/**
 * An implementation of [LumeDistributionDownloader] that relies on logic provided by Android SDK Manager.
 *
 * @param outputListener an optional callback that will be invoked with various messages that are intended to
 *   be presented to the user.
 */
class LightbuildSdkManagerDownloader(
  private val outputListener: (message: String) -> Unit = { }
) : LumeDistributionDownloader {

  override fun download(version: String): Boolean {
    // For a version x the component path is "build;lightbuild;x", which is the key looked up in
    // consolidatedPkgs.
    val componentId = "build;lightbuild;$version"
    // A false result means no SDK or SDK handler was available or the installer failed; a package
    // missing from the remote repository throws inside tryToDownload with its own message.
    if (!tryToDownload(version, componentId)) {
      throw IllegalStateException("Failed to complete installation for Lightbuild distribution version $version")
    }
    return true
  }

  private fun tryToDownload(version: String, componentId: String): Boolean {
    val targetAndroidSdk = AndroidSdks.getInstance().tryToChooseAndroidSdk() ?: return false
    val targetSdkHandler = targetAndroidSdk.sdkHandler ?: return false
    val progress = StudioLoggerProgressIndicator(LightbuildSdkManagerDownloader::class.java)
    // The repository must finish loading here, before its packages are read below.
    val repoManager = targetSdkHandler.getRepoManager(progress).apply {
      getSources(StudioDownloader(), progress, true)
      loadSynchronously(
        RepoManager.DEFAULT_EXPIRATION_PERIOD_MS,
        runner = StudioProgressRunner(false, "Finding Available SDK Components", null),
        downloader = StudioDownloader()
      )
    }

    // A package that exists only locally, with no remote entry, throws just like an unknown
    // component id.
    val remotePackage = repoManager.packages.consolidatedPkgs[componentId]
      ?.remote
      ?: throw IllegalStateException(
        "Unable to download Lightbuild distribution with version $version since it cannot be found " +
          "in the remote repository."
      )

    StudioSdkInstallerUtil.createInstallerFactory(targetSdkHandler).createInstaller(
      remotePackage, repoManager, StudioDownloader()
    ).run {
      outputListener("Preparing installation for Lightbuild distribution")
      // Because && short-circuits, complete runs only after prepare succeeds; if either step
      // fails, no success message is sent and false is returned.
      if (prepare(progress) && complete(progress)) {
        outputListener("Successfully installed Lightbuild distribution version $version")
        return true
      }
      return false
    }
  }
}
