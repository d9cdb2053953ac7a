// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.builtins.KotlinBuiltIns: questions about Kotlin's built-in
// types, answered from a type's qualified name.
package org.jetbrains.kotlin.builtins

import org.jetbrains.kotlin.resolve.descriptorUtil.getFqNameUnsafe
import org.jetbrains.kotlin.types.KotlinType

object KotlinBuiltIns {
  private fun fqName(type: KotlinType): String? = type.constructor.declarationDescriptor?.getFqNameUnsafe()?.asString()

  /** The element type of IntArray, LongArray ... */
  @JvmStatic
  fun getPrimitiveArrayElementType(type: KotlinType): PrimitiveType? =
    PrimitiveType.entries.firstOrNull { fqName(type) == "kotlin.${it.typeName}Array" }

  @JvmStatic
  fun isPrimitiveArray(type: KotlinType): Boolean = getPrimitiveArrayElementType(type) != null

  /** Whether the type is `kotlin.Array<T>`. */
  @JvmStatic
  fun isArray(type: KotlinType): Boolean = fqName(type) == "kotlin.Array"

  /** The primitive a non-null Int, Long ... is (a nullable one is boxed, so none). */
  @JvmStatic
  fun getPrimitiveType(type: KotlinType): PrimitiveType? =
    if (type.isMarkedNullable) null else PrimitiveType.entries.firstOrNull { fqName(type) == "kotlin.${it.typeName}" }

  @JvmStatic
  fun isPrimitiveType(type: KotlinType): Boolean = getPrimitiveType(type) != null
}
