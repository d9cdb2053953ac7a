// Stand-in for the IDE's com.android.tools.idea.sdk.install.StudioSdkInstallerUtil. Packages come from the remote
// repository, which cannot be reached here, so an installer fails to prepare.
package com.android.tools.idea.sdk.install

import com.android.repository.api.Installer
import com.android.repository.api.InstallerFactory
import com.android.repository.api.ProgressIndicator
import com.android.sdklib.repository.AndroidSdkHandler

object StudioSdkInstallerUtil {
  @JvmStatic
  fun createInstallerFactory(handler: AndroidSdkHandler): InstallerFactory = InstallerFactory { remote, _, _ ->
    object : Installer {
      override fun prepare(progress: ProgressIndicator): Boolean = false.also { progress.logError("Cannot download ${remote.path}") }

      override fun complete(progress: ProgressIndicator): Boolean = false
    }
  }
}
