// Stand-in for the IDE's com.android.tools.sdk.AndroidSdkData: an SDK folder the IDE knows, with its SDK handler.
package com.android.tools.sdk

import com.android.sdklib.repository.AndroidSdkHandler
import java.nio.file.Files
import java.nio.file.Path

class AndroidSdkData private constructor(val location: Path) {
  val sdkHandler: AndroidSdkHandler = AndroidSdkHandler(location.toFile())

  companion object {
    /** The SDK at [sdkRoot], or null when there is no such folder; [forceReparse] is accepted as the IDE's is. */
    @JvmStatic fun getSdkData(sdkRoot: Path, forceReparse: Boolean): AndroidSdkData? =
      if (Files.isDirectory(sdkRoot)) AndroidSdkData(sdkRoot) else null
  }
}
