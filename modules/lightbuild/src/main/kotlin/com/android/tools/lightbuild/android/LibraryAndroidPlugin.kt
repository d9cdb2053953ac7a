package com.android.tools.lightbuild.android

/** The Android library module type: the `android` block as its extension, and no functions of its own. */
class LibraryAndroidPlugin : BaseAndroidPlugin()
