// Stand-in for CIDR's com.jetbrains.cidr.lang.types.OCVoidType: void.
package com.jetbrains.cidr.lang.types

class OCVoidType : OCType() {
  override val name: String
    get() = "void"
}
