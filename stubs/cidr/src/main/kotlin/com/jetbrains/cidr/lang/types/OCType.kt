// Stand-in for CIDR's com.jetbrains.cidr.lang.types.OCType: a C/C++ type.
package com.jetbrains.cidr.lang.types

import com.jetbrains.cidr.lang.symbols.OCResolveContext

abstract class OCType {
  /** The type as C shows it. */
  abstract val name: String

  /** The name the type was written as (e.g. `jint`), if the parser that read it knows it. */
  var aliasName: String? = null

  override fun toString() = name

  /**
   * Whether this type is the type [typeText] names where [context] is, typedefs resolved on both sides: integers of
   * the same size and signedness, the same real type, void, structs of one name, and pointers to such equal types.
   */
  fun equalsAfterResolving(typeText: String, context: OCResolveContext): Boolean {
    val file = context.context.containingFile as? com.jetbrains.cidr.lang.psi.OCFile ?: return false
    return sameAfterResolving(this, com.jetbrains.cidr.lang.parser.OCParserDefinition.typeOf(typeText, file))
  }

  private fun sameAfterResolving(a: OCType, b: OCType): Boolean = when (a) {
    is OCPointerType -> b is OCPointerType && sameAfterResolving(a.refType, b.refType)
    is OCIntType -> b is OCIntType && a.isSigned == b.isSigned && a.getSizeInBytes(null, null, null) == b.getSizeInBytes(null, null, null)
    is OCRealType -> b is OCRealType && a.cTypeId == b.cTypeId
    is OCStructType -> b is OCStructType && a.symbol.name == b.symbol.name
    else -> a.javaClass == b.javaClass && a.name == b.name
  }
}
