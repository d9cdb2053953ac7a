// Stand-in for the Kotlin analysis API's org.jetbrains.kotlin.analysis.api.types.KaTypeProjection: a type argument
// (no type for a star).
package org.jetbrains.kotlin.analysis.api.types

interface KaTypeProjection {
  val type: KaType?
}
