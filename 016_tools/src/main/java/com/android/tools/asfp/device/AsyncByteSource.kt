/*
 * Random-access byte source: a known total size and suspending reads of len bytes at an offset.
 */
package com.android.tools.asfp.device

interface AsyncByteSource {
  fun size(): Long

  suspend fun read(offset: Long, len: Int): ByteArray
}
