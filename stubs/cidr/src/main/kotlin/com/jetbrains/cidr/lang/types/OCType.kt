// Stand-in for CIDR's com.jetbrains.cidr.lang.types.OCType: a C/C++ type.
package com.jetbrains.cidr.lang.types

abstract class OCType {
  /** The type as C shows it. */
  abstract val name: String

  /** The name the type was written as (e.g. `jint`), if the parser that read it knows it. */
  var aliasName: String? = null

  override fun toString() = name
}
