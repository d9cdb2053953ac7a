// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.types.KotlinType: a resolved Kotlin type.
package org.jetbrains.kotlin.types

open class KotlinType(
  val constructor: TypeConstructor,
  val arguments: List<TypeProjection> = emptyList(),
  val isMarkedNullable: Boolean = false,
) {
  override fun toString(): String =
    (constructor.declarationDescriptor?.name?.asString() ?: "???") +
      (if (arguments.isEmpty()) "" else arguments.joinToString(", ", "<", ">") { it.type.toString() }) +
      (if (isMarkedNullable) "?" else "")
}
