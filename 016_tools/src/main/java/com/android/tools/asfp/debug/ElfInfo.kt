/*
 * Optional ELF header fields and build ID; class 1 means 32-bit.
 */
package com.android.tools.asfp.debug

internal data class ElfInfo(
  val eiClass: Int? = null,
  val eiData: Int? = null,
  val buildId: String? = null,
) {
  val is32Bit: Boolean
    get() = eiClass != null && eiClass == 1
}
