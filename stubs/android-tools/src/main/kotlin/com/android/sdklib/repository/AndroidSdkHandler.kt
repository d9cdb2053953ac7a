// Stand-in for sdklib's com.android.sdklib.repository.AndroidSdkHandler: the SDK folder and its repository manager.
package com.android.sdklib.repository

import com.android.repository.api.ProgressIndicator
import com.android.repository.api.RepoManager
import java.io.File

class AndroidSdkHandler(val location: File) {
  fun getRepoManager(progress: ProgressIndicator): RepoManager = RepoManager(location)
}
