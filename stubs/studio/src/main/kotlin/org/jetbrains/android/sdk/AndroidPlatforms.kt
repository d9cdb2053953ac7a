// Stand-in for the IDE's org.jetbrains.android.sdk.AndroidPlatforms: the Android platform an Android SDK's build
// target names ("android-<api level>").
package org.jetbrains.android.sdk

import com.intellij.openapi.projectRoots.Sdk

class AndroidPlatforms private constructor(val apiLevel: Int) {
  companion object {
    @JvmStatic fun getInstance(sdk: Sdk): AndroidPlatforms? =
      AndroidSdkAdditionalData.from(sdk)?.buildTargetHashString?.substringAfterLast('-')?.toIntOrNull()?.let(::AndroidPlatforms)
  }
}
