// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.descriptors.TypeParameterDescriptor: a resolved type
// parameter.
package org.jetbrains.kotlin.descriptors

import org.jetbrains.kotlin.types.KotlinType

interface TypeParameterDescriptor : ClassifierDescriptor {
  /** The types it is bounded by (`Any?` when none is written). */
  val upperBounds: List<KotlinType>
}
