package com.android.tools.altlang.attach.device

/**
 * Information about a region of memory retrieved from /proc/{PID}/maps
 */
data class MemoryRegion(
  val startAddress: ULong,
  val endAddress: ULong,
  val permissions: String,
  val offset: ULong,
  val device: String,
  val inode: Long,
  val pathname: String,
  /** The mapping's own path, kept when [pathname] names the image inside a container ("<path>!<soname>"). */
  val originalPathname: String? = null,
) {
  /**
   * Unsigned subtraction, e.g. 0x7000 to 0x9000 gives 0x2000; an end below the start wraps around.
   */
  val size: ULong
    get() = endAddress - startAddress

  fun isReadable(): Boolean = permissions.contains('r')

  fun isWritable(): Boolean = permissions.contains('w')

  fun isExecutable(): Boolean = permissions.contains('x')

  /**
   * Expects at least four permission characters; a shorter string throws.
   */
  fun isPrivate(): Boolean = permissions[3] == 'p'
}
