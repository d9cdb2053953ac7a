package com.android.tools.game

import com.android.tools.idea.sdk.IdeSdks
import java.io.File

/** The adb program of the SDK the starter set. */
object AdbPath {
  fun get(): File = File(IdeSdks.getInstance().androidSdkPath, "platform-tools/adb")
}
