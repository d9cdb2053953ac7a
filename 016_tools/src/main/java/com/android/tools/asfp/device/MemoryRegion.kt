/*
 * Holds one parsed line of a process memory map and derives its size and access flags from the
 * address range and the permission string.
 */
package com.android.tools.asfp.device

data class MemoryRegion(
  val startAddress: ULong,
  val endAddress: ULong,
  val permissions: String,
  val offset: ULong,
  val device: String,
  val inode: Long,
  val pathname: String
) {
  val size: ULong
    get() = endAddress - startAddress

  val isReadable: Boolean
    get() = 'r' in permissions

  val isWritable: Boolean
    get() = 'w' in permissions

  val isExecutable: Boolean
    get() = 'x' in permissions

  // Private vs Shared (p = private, s = shared)
  val isPrivate: Boolean
    get() = permissions[3] == 'p'
}
