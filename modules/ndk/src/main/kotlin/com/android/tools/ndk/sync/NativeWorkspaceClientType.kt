package com.android.tools.ndk.sync

/**
 * Who fills the C/C++ workspace, by the key its configurations are kept under. A first-party client (the platform
 * checkout) builds with the platform's own toolchain, so its compiles are not checked for an NDK setup.
 */
enum class NativeWorkspaceClientType(val cidrClientKey: String, val isFirstParty: Boolean) {
  ANDROID_STUDIO("AndroidStudio", false),
  ANDROID_STUDIO_FOR_PLATFORM("AndroidStudioForPlatform", true),
}
