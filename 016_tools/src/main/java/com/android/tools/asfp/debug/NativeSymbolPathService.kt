/*
 * Declares a build-ID symbol lookup whose result tells apart a found file, a missing file and an
 * unsynced project. Each result overrides `toString` with a display message.
 */
package com.android.tools.asfp.debug

import java.io.File

interface NativeSymbolPathService {
  fun getNativeSymbolPath(buildId: String): NativeSymbolPath

  sealed interface NativeSymbolPath {
    data class Found(val file: File) : NativeSymbolPath {
      override fun toString(): String = "Symbols: $file"
    }

    object NotFound : NativeSymbolPath {
      override fun toString(): String = "No symbols found"
    }

    object NotSynced : NativeSymbolPath {
      override fun toString(): String = "Project not synced"
    }
  }
}
