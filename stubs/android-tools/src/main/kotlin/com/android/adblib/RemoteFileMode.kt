// Stand-in for adblib's RemoteFileMode: the permission bits a pushed file gets.
package com.android.adblib

class RemoteFileMode(val modeBits: Int) {
  companion object {
    /** The permission bits of the local file [path]; null when they cannot be read. */
    fun fromPath(path: java.nio.file.Path): RemoteFileMode? = runCatching {
      RemoteFileMode(java.nio.file.Files.getPosixFilePermissions(path).sumOf { 1 shl (8 - it.ordinal) })
    }.getOrNull()

    /** The mode of the permission bits [modeBits]. */
    fun fromModeBits(modeBits: Int): RemoteFileMode = RemoteFileMode(modeBits)

    val DEFAULT = RemoteFileMode("644".toInt(8))
  }
}
