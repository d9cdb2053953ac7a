// Stand-in for the SDK repository library's com.android.repository.api.Installer.
package com.android.repository.api

interface Installer {
  fun prepare(progress: ProgressIndicator): Boolean

  fun complete(progress: ProgressIndicator): Boolean
}
