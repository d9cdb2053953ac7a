// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.types.isError: whether a type failed to resolve.
package org.jetbrains.kotlin.types

val KotlinType.isError: Boolean
  get() = constructor.declarationDescriptor == null
