// Stand-in for CIDR's com.jetbrains.cidr.lang.types.OCPointerType: a pointer to a type.
package com.jetbrains.cidr.lang.types

class OCPointerType(val refType: OCType) : OCType() {
  override val name: String
    get() = refType.name + " *"
}
