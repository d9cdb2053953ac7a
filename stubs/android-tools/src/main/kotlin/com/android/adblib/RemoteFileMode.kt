// Stand-in for adblib's RemoteFileMode: the permission bits a pushed file gets.
package com.android.adblib

class RemoteFileMode(val modeBits: Int) {
  companion object {
    val DEFAULT = RemoteFileMode("644".toInt(8))
  }
}
