// Stand-in for the IDE's com.android.tools.idea.sdk.AndroidSdks: the SDK set in IdeSdks, if any.
package com.android.tools.idea.sdk

import com.android.sdklib.repository.AndroidSdkHandler

class AndroidSdks private constructor() {
  class AndroidSdkData(val sdkHandler: AndroidSdkHandler?)

  fun tryToChooseAndroidSdk(): AndroidSdkData? = IdeSdks.getInstance().androidSdkPath?.let { AndroidSdkData(AndroidSdkHandler(it)) }

  companion object {
    private val instance = AndroidSdks()

    @JvmStatic fun getInstance(): AndroidSdks = instance
  }
}
