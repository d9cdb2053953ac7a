// Stand-in for the Kotlin analysis API's org.jetbrains.kotlin.analysis.api.types.KaType: a resolved type.
package org.jetbrains.kotlin.analysis.api.types

interface KaType {
  val isMarkedNullable: Boolean
}
