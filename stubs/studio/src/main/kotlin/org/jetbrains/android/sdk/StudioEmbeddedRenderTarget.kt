// Stand-in for the IDE's org.jetbrains.android.sdk.StudioEmbeddedRenderTarget: where the IDE's own layoutlib lies.
// This host has no renderer: it ships no layoutlib.
package org.jetbrains.android.sdk

object StudioEmbeddedRenderTarget {
  @JvmStatic
  fun getOurEmbeddedLayoutlibPath(): String? = null
}
