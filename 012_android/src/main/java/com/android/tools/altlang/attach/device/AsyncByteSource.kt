/*
 * Byte source with a known total size and a suspending read, which may return null instead of
 * bytes.
 */
package com.android.tools.altlang.attach.device

interface AsyncByteSource {
  fun size(): Long
  suspend fun read(offset: Long, len: Int): ByteArray?
}
