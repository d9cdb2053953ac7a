// Stand-in for the Kotlin analysis API's org.jetbrains.kotlin.analysis.api.renderer.types.KaTypeRenderer: how a type is
// rendered as text.
package org.jetbrains.kotlin.analysis.api.renderer.types

class KaTypeRenderer(val shortNames: Boolean)
