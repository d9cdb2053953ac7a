// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.types.typeUtil.supertypes: all supertypes of a type.
package org.jetbrains.kotlin.types.typeUtil

import org.jetbrains.kotlin.types.KotlinType

fun KotlinType.supertypes(): Collection<KotlinType> {
  val all = LinkedHashSet<KotlinType>()
  fun add(type: KotlinType) {
    for (supertype in type.constructor.supertypes) if (all.add(supertype)) add(supertype)
  }
  add(this)
  return all
}
