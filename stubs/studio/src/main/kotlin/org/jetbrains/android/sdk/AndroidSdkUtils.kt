// Stand-in for the IDE's org.jetbrains.android.sdk.AndroidSdkUtils: looks for an SDK in ANDROID_HOME and ~/Android/Sdk.
package org.jetbrains.android.sdk

import java.io.File

object AndroidSdkUtils {
  @JvmStatic
  fun findValidAndroidSdkPath(): File? =
    listOfNotNull(System.getenv("ANDROID_HOME"), "${System.getProperty("user.home")}/Android/Sdk")
      .map(::File).firstOrNull { File(it, "platform-tools").isDirectory }
}
