/*
 * Holds ELF header class, data and build id fields.
 */
package com.android.tools.altlang.attach

data class ElfInfo(
  val eiClass: Int? = null,
  val eiData: Int? = null,
  val buildId: String? = null
) {
  val is32Bit: Boolean
    get() = eiClass != null && eiClass == 1
}
