// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.types.TypeConstructor: the classifier part of a type.
package org.jetbrains.kotlin.types

import org.jetbrains.kotlin.descriptors.ClassifierDescriptor

interface TypeConstructor {
  /** The class or type parameter; null for a type that did not resolve. */
  val declarationDescriptor: ClassifierDescriptor?

  /** The direct supertypes. */
  val supertypes: Collection<KotlinType>
}
