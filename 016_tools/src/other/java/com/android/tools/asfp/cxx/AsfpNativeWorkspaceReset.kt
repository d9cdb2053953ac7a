/*
 * Empties the native workspace configuration and adds nothing back; the module name defaults to
 * the empty string.
 */
package com.android.tools.asfp.cxx

import com.android.tools.ndk.sync.NativeWorkspace
import com.android.tools.ndk.sync.NativeWorkspaceModifier

class AsfpNativeWorkspaceReset(
  override val module: String = ""
) : NativeWorkspaceModifier {
  override fun modify(nativeWorkspace: NativeWorkspace) {
    nativeWorkspace.clearConfig()
  }
}
