package com.android.tools.ndk.sync

/** Puts one module's native model into a [NativeWorkspace]. */
interface NativeWorkspaceModifier {
  fun getModule(): String

  fun modify(nativeWorkspace: NativeWorkspace)
}
