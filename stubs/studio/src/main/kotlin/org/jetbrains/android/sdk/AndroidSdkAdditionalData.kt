// Stand-in for the IDE's org.jetbrains.android.sdk.AndroidSdkAdditionalData: the build target an Android SDK stands
// for (its hash string, e.g. "android-34").
package org.jetbrains.android.sdk

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkAdditionalData

class AndroidSdkAdditionalData(val androidSdk: Sdk) : SdkAdditionalData {
  var buildTargetHashString: String? = null

  companion object {
    @JvmStatic fun from(sdk: Sdk): AndroidSdkAdditionalData? = sdk.sdkAdditionalData as? AndroidSdkAdditionalData
  }
}
