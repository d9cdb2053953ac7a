// Stand-in for CIDR's com.jetbrains.cidr.lang.types.OCRealType: float or double.
package com.jetbrains.cidr.lang.types

class OCRealType(val cTypeId: CTypeId) : OCNumericType() {
  override val name: String
    get() = cTypeId.name.lowercase()
}
