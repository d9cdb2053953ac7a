// Stand-in for the IDE's org.jetbrains.android.sdk.AndroidSdkType: the SDK type of Android SDKs (a platform of the
// SDK folder backed by a host JDK's roots).
package org.jetbrains.android.sdk

import com.intellij.openapi.projectRoots.SdkType

class AndroidSdkType private constructor() : SdkType("Android SDK") {
  companion object {
    private val instance = AndroidSdkType()

    @JvmStatic fun getInstance(): AndroidSdkType = instance
  }
}
