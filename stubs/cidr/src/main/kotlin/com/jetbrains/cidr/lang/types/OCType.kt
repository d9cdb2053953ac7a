// Stand-in for CIDR's com.jetbrains.cidr.lang.types.OCType: a C/C++ type.
package com.jetbrains.cidr.lang.types

abstract class OCType {
  /** The type as C shows it. */
  abstract val name: String

  override fun toString() = name
}
