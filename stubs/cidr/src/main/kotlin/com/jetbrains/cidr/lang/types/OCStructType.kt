// Stand-in for CIDR's com.jetbrains.cidr.lang.types.OCStructType: a struct, with the typedef that named it (if any).
package com.jetbrains.cidr.lang.types

import com.jetbrains.cidr.lang.symbols.OCSymbol

class OCStructType(val symbol: OCSymbol, val typedefName: String?) : OCType() {
  override val name: String
    get() = typedefName ?: "struct ${symbol.name}"
}
