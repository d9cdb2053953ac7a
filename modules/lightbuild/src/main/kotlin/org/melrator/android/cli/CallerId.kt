package org.melrator.android.cli

/** Who starts the daemon; passed to it as `--caller_id`. */
enum class CallerId(val id: String) {
  ANDROID_CLI("android-cli"),
  IDE("ide"),
}
