// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.builtins.PrimitiveType: Kotlin's primitive types.
package org.jetbrains.kotlin.builtins

enum class PrimitiveType(val typeName: String) {
  BOOLEAN("Boolean"), CHAR("Char"), BYTE("Byte"), SHORT("Short"), INT("Int"), FLOAT("Float"), LONG("Long"), DOUBLE("Double")
}
