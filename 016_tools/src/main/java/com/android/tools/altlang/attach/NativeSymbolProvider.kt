package com.android.tools.altlang.attach

import com.intellij.openapi.extensions.ExtensionPointName
import java.io.File

/** Provides the Android native symbols path for a build id. */
interface NativeSymbolProvider {
  /** @return the native symbols file for [buildId], or null if not found. */
  fun getNativeSymbolPath(buildId: String): File?

  companion object {
    // Providers register under this id; refreshSymbolPaths asks every registered provider about
    // each build id.
    internal val EP_NAME =
      ExtensionPointName.create<NativeSymbolProvider>(
        "com.android.tools.altlang.attach.nativeSymbolProvider"
      )
  }
}
