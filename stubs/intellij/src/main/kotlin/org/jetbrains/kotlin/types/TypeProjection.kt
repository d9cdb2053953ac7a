// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.types.TypeProjection: a type argument.
package org.jetbrains.kotlin.types

class TypeProjection(val type: KotlinType)
