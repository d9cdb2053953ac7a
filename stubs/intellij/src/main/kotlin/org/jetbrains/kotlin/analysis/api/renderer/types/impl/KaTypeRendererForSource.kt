// Stand-in for the Kotlin analysis API's org.jetbrains.kotlin.analysis.api.renderer.types.impl.KaTypeRendererForSource:
// the renderers for types as source shows them.
package org.jetbrains.kotlin.analysis.api.renderer.types.impl

import org.jetbrains.kotlin.analysis.api.renderer.types.KaTypeRenderer

object KaTypeRendererForSource {
  @JvmField
  val WITH_SHORT_NAMES = KaTypeRenderer(shortNames = true)
}
