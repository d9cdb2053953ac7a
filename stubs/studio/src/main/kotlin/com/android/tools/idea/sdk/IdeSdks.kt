// Stand-in for the IDE's com.android.tools.idea.sdk.IdeSdks: the Android SDK folder the IDE uses.
package com.android.tools.idea.sdk

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.io.File

@Service(Service.Level.APP)
class IdeSdks {
  /** The SDK folder set in this session; none until it is set. */
  var androidSdkPath: File? = null
    private set

  fun setAndroidSdkPath(path: File) {
    androidSdkPath = path
  }

  companion object {
    @JvmStatic fun getInstance(): IdeSdks = service()
  }
}
