// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.types.Variance: the position a type is rendered in.
package org.jetbrains.kotlin.types

enum class Variance { INVARIANT }
