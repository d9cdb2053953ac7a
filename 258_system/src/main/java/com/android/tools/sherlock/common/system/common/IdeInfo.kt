package com.android.tools.sherlock.common.system.common

import com.intellij.util.PlatformUtils

/**
 * Tells which IDE hosts the plug-in, from the platform prefix: Android Studio, the standalone
 * Sherlock platform, or any other IntelliJ-based IDE.
 */
class IdeInfo private constructor(private val platformPrefix: String) {
  companion object {
    private const val ANDROID_STUDIO_PREFIX = "AndroidStudio"
    private const val SHERLOCK_PREFIX = "Sherlock"

    @JvmStatic
    fun getInstance(): IdeInfo = IdeInfo(PlatformUtils.getPlatformPrefix())
  }

  fun isAndroidStudio(): Boolean = platformPrefix == ANDROID_STUDIO_PREFIX

  fun isSherlockPlatform(): Boolean = platformPrefix == SHERLOCK_PREFIX

  fun isIntellijPlatform(): Boolean = !isAndroidStudio() && !isSherlockPlatform()
}
